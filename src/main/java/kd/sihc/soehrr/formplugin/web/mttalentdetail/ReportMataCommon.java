/*
 * Helpers that read entity metadata. getFieldItem resolves a field name, possibly prefixed by a
 * join alias, to its entity and metadata item, caching metadata in a map the caller owns.
 * setFilterFields and setDisplayFields fill a FilterGrid's selectable fields and column captions
 * from a query entity's select fields.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.control.FilterGrid;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * 某些需要使用元数据的方法公共类
 *
 */
public class ReportMataCommon {
	/**
	 * page is the default entity number. metaMap is a cache shared by the caller and gains an
	 * entry for each entity read from metadata.
	 */
	public static Tuple<String, EntityItem<?>> getFieldItem(Set<String> joinEntityAliasSet,
			String fieldName, Map<String, EntityMetadata> metaMap, String page) {
		String[] aliasNames = fieldName.split("\\.");
		String joinAlias = aliasNames[0];
		// Only a first segment found in joinEntityAliasSet switches the entity. With alias org in
		// the set, org.name resolves to entity org and field name; otherwise the full text, dots
		// included, is matched as the key.
		if (joinEntityAliasSet.contains(joinAlias)) {
			page = joinAlias;
			fieldName = aliasNames[aliasNames.length - 1];
		}

		EntityMetadata meta = metaMap.get(page);
		if (meta == null) {
			String metaId = MetadataDao.getIdByNumber(page, MetaCategory.Entity);
			meta = MetadataDao.readRuntimeMeta(metaId, MetaCategory.Entity);
			metaMap.put(page, meta);
		}
		List<EntityItem<?>> items = meta.getItems();
		EntityItem<?> item = null;
		// The first item whose key matches wins. If none matches, the tuple carries the resolved
		// entity with a null item.
		for (EntityItem<?> thisItem : items) {
			if (fieldName.equals(thisItem.getKey())) {
				item = thisItem;
				break;
			}
		}
		return Tuple.create(page, item);
	}

	/**
	 * entityName must name a query entity or the cast fails. Filter keys keep the order of the
	 * select fields.
	 */
	public static void setFilterFields(String entityName, FilterGrid filterGrid) {
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache
				.getDataEntityType(entityName);
		List<QuerySelectField> fields = queryEntityType.getSelectFields();
		List<String> filterFields = new ArrayList<>(fields.size());
		for (QuerySelectField field : fields) {
			String alias = field.getAlias();
			filterFields.add(alias);
		}
		filterGrid.setFilterFieldKeys(filterFields);
	}

	public static void setDisplayFields(String entityName, FilterGrid filterGrid) {
		// 从过滤条件中获取的过滤字段，即为显示字段
		List<Map<String, Object>> filterColumns = filterGrid.getFilterColumns();
		QueryEntityType queryEntityType = (QueryEntityType) EntityMetadataCache
				.getDataEntityType(entityName);
		// 获取查询实体的字段
		List<QuerySelectField> fields = queryEntityType.getSelectFields();
		// Maps each alias to its caption in the current locale; a repeated alias keeps its first
		// caption.
		Map<String, String> displayNameMap = fields.stream().collect(Collectors
				.toMap(QuerySelectField::getAlias,
						field -> field.getLocaleDisplayName().getLocaleValue(),
				(first, second) -> first));

		for (Map<String, Object> filterColumn : filterColumns) {
			String fieldName = (String) filterColumn.get("fieldName");
			String caption = displayNameMap.get(fieldName);
			// Columns without a matching alias keep their existing caption.
			if (caption != null) {
				filterColumn.put("fieldCaption", caption);
			}
		}
		filterGrid.setFilterColumns(filterColumns);
	}

}
