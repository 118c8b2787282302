/*
 * Stand-in for the host's HR layer: the entity type of a number (query entities included).
 */
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MainEntityTypeUtil {

    public MainEntityType getMainEntityType(String number) {
        return EntityMetadataCache.getDataEntityType(number);
    }
}
