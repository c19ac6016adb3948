/*
 * Empty list plugin that adds nothing to its base class.
 */
package kd.epm.epic.formplugin.semantic;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class TemplateMemberListPlugin extends AbstractBaseListPlugin {

}
