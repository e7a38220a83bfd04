/*
 * Naming-scheme versions recorded by CasRedefineRoleType when a role URI is parsed.
 */
package net.obsavex.xbrl.filing;

public enum RoleVersion {
    Unknown, V2012, V2013, V2015
}
