/*
 * Small working replacement of the sibling app (soebs): the constants of message templates; the
 * plugins that implement it use none of them.
 */
package kd.sihc.soebs.common.constants;

public interface MsgTemplateConstants {
}
