/*
 * Holds, for one role URI, the concept names that each kind of check applies to: movement, axis
 * aggregation, existence, less than zero and greater than zero. Each list starts empty. Setters
 * replace a list outright, and may set it to null. Only the movement list has an add helper, which
 * guards against that null.
 */
package net.obsavex.xbrl.rule;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class RuleModel
{
	private String roleURI;

	/**
	 * Setters may swap in any collection, including null; addMovementBalanceConcept recreates a
	 * null list before adding.
	 */
	private Collection<String> movement = new ArrayList<String>();

	private Collection<String> axisAgg = new ArrayList<String>();

	private Collection<String> existence = new ArrayList<String>();

	private Collection<String> lessThanZero = new ArrayList<String>();

	private Collection<String> greaterThanZero = new ArrayList<String>();

	public String getRoleURI()
	{
		return roleURI;
	}

	public void setRoleURI(String roleURI)
	{
		this.roleURI = roleURI;
	}

	public Collection<String> getMovement()
	{
		return movement;
	}

	public void setMovement(Collection<String> movement)
	{
		this.movement = movement;
	}

	public Collection<String> getAxisAgg()
	{
		return axisAgg;
	}

	public void setAxisAgg(Collection<String> axisAgg)
	{
		this.axisAgg = axisAgg;
	}

	public Collection<String> getExistence()
	{
		return existence;
	}

	public void setExistence(Collection<String> existence)
	{
		this.existence = existence;
	}

	public Collection<String> getLessThanZero()
	{
		return lessThanZero;
	}

	public void setLessThanZero(Collection<String> lessThanZero)
	{
		this.lessThanZero = lessThanZero;
	}

	public Collection<String> getGreaterThanZero()
	{
		return greaterThanZero;
	}

	public void setGreaterThanZero(Collection<String> greaterThanZero)
	{
		this.greaterThanZero = greaterThanZero;
	}

	/**
	 * Skips null or empty names and duplicates, so adding "Cash" twice leaves a single entry.
	 */
	public void addMovementBalanceConcept(String conceptName)
	{
		if (StringUtils.isEmpty(conceptName))
		{
			return;
		}
		if (this.movement == null)
		{
			this.movement = new ArrayList<String>();
		}
		if (this.movement.contains(conceptName) == false)
		{
			this.movement.add(conceptName);
		}
	}
}
