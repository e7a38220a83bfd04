/*
 * Contract for compiled mapping parameters, reporting whether parsing succeeded.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

public interface CompiledParams {
  boolean isValid();
}
