/*
 * Stand-in for the host's HR layer: base of HR dynamic form plugins.
 */
package kd.hr.hbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class HRDynamicFormBasePlugin extends AbstractFormPlugin {
}
