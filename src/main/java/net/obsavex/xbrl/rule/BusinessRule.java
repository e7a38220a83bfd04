/*
 * Empty marker interface that declares no methods for implementers.
 */
package net.obsavex.xbrl.rule;

public interface BusinessRule
{
}
