/*
 * Small working replacement of the sibling app (soebs): the base of its form plugins; the events
 * are the host's.
 */
package kd.sihc.soebs.business.form;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class SoeAbstractFormPlugin extends AbstractFormPlugin {
}
