/*
 * Stand-in for the host's HR layer: base of HR bill and basedata list plugins.
 */
package kd.hr.hbp.formplugin.web;

public abstract class HRDataBaseList extends HRCoreBaseBillList {
}
