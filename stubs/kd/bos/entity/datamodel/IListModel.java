/*
 * Stand-in for the host platform: the data model of a list.
 */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IListModel {

    MainEntityType getDataEntityType();
}
