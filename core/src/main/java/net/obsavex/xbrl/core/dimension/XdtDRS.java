package net.obsavex.xbrl.core.dimension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.ProcessContext;
import net.obsavex.xbrl.core.XbrlConcept;
import system.qizx.api.QName;

/**
 * The dimensional relationship set of one link role: the primary items that have hypercubes there (through
 * their own all/notAll relationships or inherited over domain-member relationships from their ancestors), the
 * compiled hypercubes, and the domain-member graph of its concepts.
 */
public class XdtDRS {
	private final String role;
	/**
	 * Keyed by concept object, so two concept objects with the same QName are two components.
	 */
	private final Map<XbrlConcept, XdtComponent> components = new IdentityHashMap<>();
	private final Map<XdtComponent, XdtCompiledHypercube[]> direct = new LinkedHashMap<>();
	/**
	 * Each primary item's own cubes (compile puts them here too) and those inherited from
	 * ancestors; direct holds only the own ones.
	 */
	private final Map<XdtComponent, XdtCompiledHypercube[]> hypercubes = new LinkedHashMap<>();

	XdtDRS(String role) {
		this.role = role;
	}

	/** The link role of the has-hypercube relationships. */
	public String getRole() {
		return role;
	}

	/** The primary items with their own has-hypercube relationships, and their hypercubes. */
	public Map<XdtComponent, XdtCompiledHypercube[]> getDirectHasHyperCubes() {
		return Collections.unmodifiableMap(direct);
	}

	/** Every primary item of the DRS (inheriting ones included) and its hypercubes. */
	public Map<XdtComponent, XdtCompiledHypercube[]> getHasHypercubes() {
		return Collections.unmodifiableMap(hypercubes);
	}

	/** Every primary item of the DRS, inheriting ones included. */
	public List<XbrlConcept> getAllPrimaryItems() {
		List<XbrlConcept> list = new ArrayList<>(hypercubes.size());
		for (XdtComponent c : hypercubes.keySet())
			list.add(c.getConcept());
		return list;
	}

	/** The hypercubes of a primary item in this DRS, or null when it has none here. */
	public XdtCompiledHypercube[] tryGetHypercubes(XbrlConcept primaryItem) {
		XdtComponent c = primaryItem == null ? null : components.get(primaryItem);
		// A concept that is only a hypercube, dimension or member here has a component but no
		// hypercubes, so it gives null.
		return c == null ? null : hypercubes.get(c);
	}

	/** The concept (primary item or member) in the domain-member graph of the DRS, or null. */
	public XdtComponent tryGetComponent(XbrlConcept concept) {
		return concept == null ? null : components.get(concept);
	}

	/** True when a hypercube of the DRS has the dimension. */
	public boolean containsDimension(QName dimension) {
		// Inherited cubes are the same objects as the direct ones, so the direct cubes cover every
		// hypercube of the DRS.
		for (XdtCompiledHypercube[] cubes : direct.values())
			for (XdtCompiledHypercube h : cubes)
				if (h.containsDimension(dimension))
					return true;
		return false;
	}

	/**
	 * True when the fact's primary item has hypercubes in this DRS and its context satisfies them: every all
	 * hypercube accepts the context and no notAll one does. {@code referenced}, when given, is set to whether
	 * the primary item has hypercubes here.
	 */
	public boolean isDimensionalValid(Fact fact, ProcessContext context, MutableBoolean referenced) {
		XdtCompiledHypercube[] cubes = fact == null ? null : tryGetHypercubes(fact.getConcept());
		if (referenced != null)
			referenced.setValue(cubes != null);
		// Without hypercubes here the fact counts as not valid; referenced tells that case apart
		// from a failed check.
		if (cubes == null)
			return false;
		Context ctx = fact.getContext();
		return ctx != null && isValid(cubes, ctx);
	}

	static boolean isValid(XdtCompiledHypercube[] cubes, Context ctx) {
		for (XdtCompiledHypercube h : cubes)
			if (h.accepts(ctx) != h.isAll())
				return false;
		return true;
	}

	// ---- building (XdtProcessor) ----

	XdtComponent component(XbrlConcept concept) {
		// One component per concept object for this DRS, shared by every graph that reaches it.
		return components.computeIfAbsent(concept, XdtComponent::new);
	}

	void addDirect(XbrlConcept primaryItem, XdtCompiledHypercube cube) {
		XdtComponent c = component(primaryItem);
		direct.put(c, append(direct.get(c), cube));
	}

	void inherit(XbrlConcept primaryItem, XdtCompiledHypercube[] cubes) {
		XdtComponent c = component(primaryItem);
		XdtCompiledHypercube[] have = hypercubes.get(c);
		for (XdtCompiledHypercube h : cubes)
			have = append(have, h);
		hypercubes.put(c, have);
	}

	private static XdtCompiledHypercube[] append(XdtCompiledHypercube[] array, XdtCompiledHypercube cube) {
		if (array == null)
			return new XdtCompiledHypercube[] { cube };
		// Identity duplicates are dropped, so a shared compiled hypercube is listed once; a new
		// array is made only when a cube is added.
		for (XdtCompiledHypercube h : array)
			if (h == cube)
				return array;
		XdtCompiledHypercube[] a = java.util.Arrays.copyOf(array, array.length + 1);
		a[array.length] = cube;
		return a;
	}

	@Override
	public String toString() {
		return "DRS " + role + " " + direct.keySet();
	}
}
