/*
 * Backs the child lists of schema objects with an ArrayList: add and set make the owner the parent
 * of the new element, and add, set and remove each look up the owner's schema and touch it.
 */
package system.xml.schema;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A child list that makes its owner the parent of what is added, and tells the schema when it changes. */
final class XmlSchemaObjectList<T extends XmlSchemaObject> extends AbstractList<T> {
	private final List<T> list = new ArrayList<T>();
	private final XmlSchemaObject owner;

	XmlSchemaObjectList(XmlSchemaObject owner) {
		this.owner = owner;
	}

	@Override
	public T get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public void add(int index, T element) {
		list.add(index, element);
		adopt(element);
		// Lets AbstractList iterators detect a change in size made while they are iterating.
		modCount++;
		changed();
	}

	@Override
	public T set(int index, T element) {
		T old = list.set(index, element);
		adopt(element);
		changed();
		return old;
	}

	@Override
	public T remove(int index) {
		T old = list.remove(index);
		modCount++;
		changed();
		return old;
	}

	private void adopt(T element) {
		// A null element is stored but gets no parent.
		if (element != null)
			element.setParent(owner);
	}

	private void changed() {
		XmlSchema schema = owner.findOwnerSchema();
		// An owner not yet inside a schema has no schema to touch.
		if (schema != null)
			schema.touch();
	}
}
