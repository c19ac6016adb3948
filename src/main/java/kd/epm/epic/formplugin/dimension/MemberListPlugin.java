package kd.epm.epic.formplugin.dimension;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

/**
 * Adds nothing of its own; all list behavior comes from AbstractBaseListPlugin.
 */
public class MemberListPlugin extends AbstractBaseListPlugin {

}
