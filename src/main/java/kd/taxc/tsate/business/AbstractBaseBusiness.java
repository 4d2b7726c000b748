/*
 * Static helpers that read or copy named fields of DynamicObject instances. getDynObjMap gathers
 * the values of the requested fields into a map, and copyFieldsByString turns a field string into
 * a name list that copyFieldsByList applies to the target one field at a time.
 */
package kd.taxc.tsate.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public abstract class AbstractBaseBusiness {

	/**
	 * 根据传参获取字段mapping
	 *
	 * @param obj
	 * @param paramNames
	 * @return
	 */
	public static Map<String, Object> getDynObjMap(DynamicObject obj, String... paramNames) {
		Map<String, Object> map = new HashMap<>(8);

		for (String name : paramNames) {
			// A name passed twice just overwrites the same key, so the map holds one entry per
			// distinct name.
			map.put(name, obj.get(name));
		}

		return map;
	}

	// region 复制接口

	/**
	 * 以split方式复制对象字段
	 *
	 * @param source
	 * @param target
	 * @param fields
	 * @param regex
	 */
	public static void copyFieldsByString(DynamicObject source, DynamicObject target,
										  String fields,
										  String regex) {
		List<String> list = new ArrayList<>();
		// With no regex the whole string is one field name, so "a,b" copies a single field
		// literally named "a,b".
		if (regex == null) {
			list.add(fields);
		} else {
			// String.split takes a regular expression, so a separator such as "|" must be passed
			// escaped as "\\|".
			String[] split = fields.split(regex);
			list = Arrays.stream(split).collect(Collectors.toList());
		}

		copyFieldsByList(source, target, list);
	}

	/**
	 * 复制对象字段
	 *
	 * @param source
	 * @param target
	 * @param fields
	 */
	public static void copyFieldsByList(DynamicObject source, DynamicObject target,
										List<String> fields) {
		try {
			// Fields are set in list order, so if one field fails, the fields before it have
			// already been written to the target.
			fields.forEach(field -> target.set(field, source.get(field)));
		} catch (Exception e) {
			// Any failure in a get or a set surfaces as this one localized business exception, and
			// the original exception is not attached.
			throw new KDBizException(ResManager.loadKDString("复制参数失败,请检查格式和字段是否符合要求", "AbstractBaseBusiness_0", "taxc-tsate-business", new Object[0]));
		}
	}
	// endregion

}
