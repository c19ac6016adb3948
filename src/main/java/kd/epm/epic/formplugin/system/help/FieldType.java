/*
 * Exposes a type code and display name for building dropdown options.
 */
package kd.epm.epic.formplugin.system.help;

public interface FieldType {

    String getType();

    String getName();

}
