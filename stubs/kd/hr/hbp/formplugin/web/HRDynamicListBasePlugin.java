/*
 * Stand-in for the host's HR layer: base of HR dynamic list plugins.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class HRDynamicListBasePlugin extends AbstractListPlugin {
}
