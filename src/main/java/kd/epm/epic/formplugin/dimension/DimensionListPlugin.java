/*
 * Adds nothing of its own; all list behavior comes from AbstractBaseListPlugin.
 */
package kd.epm.epic.formplugin.dimension;

import kd.epm.epbs.formplugin.AbstractBaseListPlugin;

public class DimensionListPlugin extends AbstractBaseListPlugin {
	
}
