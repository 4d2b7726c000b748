/*
 * Works out a compare result for each checklist entry and saves it on that entry. compare queries
 * the entry rows, runs check on each row and writes the result through updateChecklist. check puts
 * the row's fields into a map, loads the rule configuration (condition, data-exist and step
 * commands stored as JSON text) for the tax kind and item into a new Fetcher, and then runs fetch
 * steps unless the tax kind is in CCXWS_TAX_IDS. It then checks the status, data existence,
 * conditions and finally the declare status against sbzt or sbjg. A failed precondition gives
 * NONE_COMPARE_DATA, a failed condition or status mismatch gives DIFF, and otherwise the result is
 * NO_DIFF.
 */
package kd.taxc.tsate.business;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.tsate.business.checklist.CompareResultEnum;
import kd.taxc.tsate.business.checklist.SbjgEnum;
import kd.taxc.tsate.business.checklist.SbztEnum;
import kd.taxc.tsate.business.datafetch.Fetcher;
import kd.taxc.tsate.business.datafetch.params.CalCommand;
import kd.taxc.tsate.business.datafetch.params.FetchParam;
import kd.taxc.tsate.business.datafetch.params.FetchParamHelper;
import kd.taxc.tsate.business.datafetch.params.FetcherStep;
import kd.taxc.tsate.common.enums.DeclareStatusEnum;
import kd.taxc.tsate.common.enums.TaxEnum;
import kd.taxc.tsate.common.enums.TaxPeriodType;
import kd.taxc.tsate.common.util.DateUtils;

public class CheckListCompareBusiness {
	private static final String TSATE_CHECKLIST_GROUP = "tsate_checklist_group";
	/**
	 * getFetchConfig stores the raw JSON command text in the fetcher context under these three
	 * keys, and the checks and exeFetchSteps read it back from there.
	 */
	private static final String KEY_CONDITIONCOMMAND = "compareCommand";
	private static final String KEY_DATAEXISTCOMMAND = "dataexistCommand";
	private static final String KEY_STEPCOMMAND = "stepCommand";

	private static final String KEY_ZSXM = "zsxm";
	private static final String KEY_ZSXMID = "zsxmid";
	private static final String KEY_ZSPM = "zspm";
	private static final String KEY_ZSPMID = "zspmid";

	/**
	 * The row's sbzt and sbjg values travel through the fetcher context under these keys, and the
	 * status checks read them back from the context rather than from the row.
	 */
	private static final String KEY_SBZT = "sbzt";
	private static final String KEY_SBJG = "sbjg";

	/**
	 * If the context holds a list under this key, the declarestatus of its first element replaces
	 * the status passed to checkDeclareStatus.
	 */
	private static final String KEY_FETCH_DECLAREMAIN = "declaremain";

	/**
	 * An sbjg in this group matches only when the declare status is one of KD_SBZT_NODECLARED.
	 */
	private static SbjgEnum[] SBJG_NODECLARED = new SbjgEnum[]{
			SbjgEnum.WSBWDR,
			SbjgEnum.SWSB,
			SbjgEnum.WTX,
			SbjgEnum.WSB,
			SbjgEnum.TXSBB,
			SbjgEnum.WBS,
			SbjgEnum.DSB,
			SbjgEnum.YSBWDR
	};

	/**
	 * An sbjg in this group matches only when the declare status equals the DECLARED code.
	 */
	private static SbjgEnum[] SBJG_DECLARED = new SbjgEnum[]{
			SbjgEnum.YSB,
			SbjgEnum.YSBYDR,
			SbjgEnum.SBCG,
			SbjgEnum.YSBYJK,
			SbjgEnum.YSBWJK,
			SbjgEnum.YBS
	};

	// 印花税、房产税，直接查询ccxws申请单的状态判断比较结果
	private static List<Long> CCXWS_TAX_IDS = Arrays.asList(new Long[]
			{
					TaxEnum.YHS.getId(), TaxEnum.FCS.getId()
			});

	// 网申申报状态未申报
	private static String[] KD_SBZT_NODECLARED = new String[]{
			"declaring", "importing", "declarefailed", "submitted", "editing"
	};
	// 网申申报状态已申报
	private static String[] KD_SBZT_DECLARED = new String[]{
			"declared"
	};

	/**
	 * 执行比对任务前的前提检测
	 *
	 * @param entryIdList 实体id
	 * @return DynamicObjectCollection
	 */
	public static DynamicObjectCollection checkBeforCompare(List<Long> entryIdList) {
		QFilter filter = new QFilter("checklist.id", "in", entryIdList);
		// Only entries whose compare result is still COMPARING are returned, each with its
		// organization id and name.
		filter.and("checklist.compareresult", "=", CompareResultEnum.COMPARING.getCode());
		return QueryServiceHelper.query(TSATE_CHECKLIST_GROUP, "checklist.id,org.name,org.id", new QFilter[]{filter});
	}

	/**
	 * 比较数据
	 *
	 * @param entryIdList 实体id
	 */
	public static void compare(List<Long> entryIdList) {
		// 查询申报事项数据
		DynamicObjectCollection dyns = querySbsxData(entryIdList);

		// Each row gets its own Fetcher and its own load and save, so entries are compared and
		// persisted one by one.
		for (DynamicObject obj : dyns) {
			// 比较数据
			CompareResultEnum compare = check(obj);
			Long entryId = obj.getLong("checklist.id");
			// 更新实体
			updateChecklist(entryId, compare);
		}
	}

	/**
	 * 查询申报事项数据
	 *
	 * @param entryIds 实体id
	 * @return DynamicObjectCollection
	 */
	private static DynamicObjectCollection querySbsxData(List<Long> entryIds) {
		QFilter filter = new QFilter("checklist.id", "in", entryIds);

		// The selected columns are exactly the dotted names that check reads from each row.
		return QueryServiceHelper.query(
				TSATE_CHECKLIST_GROUP,
				"id,org.id,checklist.id,checklist.sbsx,checklist.zsxm.name,checklist.zsxm.id,checklist.zspm.name,checklist.zspm.id,"
				+ "checklist.skssqq,checklist.skssqz,checklist.sbzt,checklist.sbjg",
				new QFilter[]{filter});
	}

	/**
	 * 检测单个比对结果
	 *
	 * @param obj 申报事项数据
	 * @return CompareResultEnum
	 */
	private static CompareResultEnum check(DynamicObject obj) {
		Long orgId = obj.getLong("org.id");
		String zsxm = obj.getString("checklist.zsxm.name");
		Long zsxmId = obj.getLong("checklist.zsxm.id");
		String zspm = obj.getString("checklist.zspm.name");
		Long zspmId = obj.getLong("checklist.zspm.id");
		Date skssqq = obj.getDate("checklist.skssqq");
		Date skssqz = obj.getDate("checklist.skssqz");

		String sbzt = obj.getString("checklist.sbzt");
		String sbjg = obj.getString("checklist.sbjg");

		// This map becomes the fetcher context through initContext, so the configured commands can
		// only see these keys plus the config and anything the steps add.
		Map<String, Object> map = new HashMap<>(8);
		map.put("orgid", orgId);
		map.put(KEY_ZSXM, zsxm);
		map.put(KEY_ZSPM, zspm);
		map.put(KEY_ZSXMID, zsxmId);
		map.put(KEY_ZSPMID, zspmId);
		map.put("skssqq", skssqq);
		map.put("skssqz", skssqz);
		map.put(KEY_SBZT, sbzt);
		map.put(KEY_SBJG, sbjg);

		// region 有效性检测
		// 有效期检测
		if (skssqq == null || skssqz == null) {
			// A missing period start or end means there is nothing to compare against.
			return CompareResultEnum.NONE_COMPARE_DATA;
		}

		TaxPeriodType periodType = DateUtils.getTaxLimit3(skssqq, skssqz);
		// The period type derived from the two dates is stored by enum name, so commands see a
		// string and not the enum.
		map.put("periodtype", periodType.name());

		if (!checkDataValid(skssqq, skssqz)) {
			return CompareResultEnum.NONE_COMPARE_DATA;
		}

		// Creating a new Fetcher per entry keeps context and fetched data from leaking between
		// entries.
		Fetcher fetcher = new Fetcher();
		// 检测存在可检测规则
		if (!checkExistRule(fetcher, zsxmId, zspmId)) {
			// When no config row exists for the tax kind and item, the entry cannot be checked,
			// which is not the same as finding a difference.
			return CompareResultEnum.NONE_COMPARE_DATA;
		}

		// The config has already been placed in the context by checkExistRule, and the row values
		// are added only after that.
		fetcher.initContext(map);

		// 印花税、房产税不执行取数步骤；其余税种执行取数步骤，并将执行结果作为判断基础
		if (!CCXWS_TAX_IDS.contains(zsxmId)) {
			// For the two tax kinds in CCXWS_TAX_IDS, the declare status is read later from the
			// application records instead of being fetched.
			exeFetchSteps(fetcher);
		}
		// An sbzt or sbjg that matches no known enum value, or both being empty, makes the entry
		// not comparable.
		if (!checkStatusValid(fetcher)) {
			return CompareResultEnum.NONE_COMPARE_DATA;
		}
		if (!checkExistData(fetcher)) {
			return CompareResultEnum.NONE_COMPARE_DATA;
		}
		// endregion

		// region 开始比对数据
		if (!checkFetcherCondition(fetcher)) {
			// Unlike a failed data-exist check, a failed configured condition counts as a real
			// difference.
			return CompareResultEnum.DIFF;
		}
		// The default "editing" falls in the not-declared group of KD_SBZT_NODECLARED, so a
		// missing record is treated as not declared.
		String declareStatus = "editing";

		if (CCXWS_TAX_IDS.contains(zsxmId)) {
			declareStatus = getCcxwsDeclareStatus(orgId, skssqq, skssqz, zspm, zsxm);
		}

		if (!checkDeclareStatus(fetcher, declareStatus)) {
			return CompareResultEnum.DIFF;
		}

		return CompareResultEnum.NO_DIFF;
		// endregion
	}

	/**
	 * 获取印花税、房产税的申请单申报状态
	 */
	private static String getCcxwsDeclareStatus(Long orgId, Date skssqq, Date skssqz, String zspm, String zsxm) {
		// Loads the "ccxws" application headers for this organization and period, and each header
		// id keys its tax lines below.
		DynamicObjectCollection ccxwsDeclareMain = TsateDeclareQueryListBusiness.queryMainDataByBusinessData(orgId, skssqq, skssqz, "ccxws");
		// 无申请单
		if (CollectionUtils.isEmpty(ccxwsDeclareMain)) {
			return "editing";
		}
		Map<String, List<Map<String, String>>> taxInfo = TsateCcxwsBussiness
				.queryCcxwsSbbTaxInfo(
						ccxwsDeclareMain.stream().map(o -> o.getString("id")).collect(Collectors.toList())
				);

		for (DynamicObject dynamicObject : ccxwsDeclareMain) {
			List<Map<String, String>> ccxwsInfolist = taxInfo.get(dynamicObject.getString("id"));
			for (Map<String, String> infoMap : ccxwsInfolist) {
				// A line matches when the tax name and both period dates, formatted as yyyy-MM-dd,
				// are equal; an empty zspm skips the item comparison, so any item matches.
				if (!zsxm.equals(infoMap.get("taxtype")) ||
						!DateUtils.format(skssqq, "yyyy-MM-dd").equals(infoMap.get("skssqq")) ||
						!DateUtils.format(skssqz, "yyyy-MM-dd").equals(infoMap.get("skssqz")) ||
						(
								!StringUtils.isEmpty(zspm) && !zspm.equals(infoMap.get("sm"))
						)
				) {
					continue;
				} else {
					// The first matching line wins, following the order of the headers and then of
					// their lines.
					return dynamicObject.getString("declarestatus");
				}
			}
		}
		// Headers exist, but none has a matching line, so the entry is treated like one without an
		// application.
		return "editing";
	}


	/**
	 * 日期合理性检测
	 *
	 * @param qq 税款所属期起
	 * @param qz 税款所属期止
	 * @return boolean
	 */
	private static boolean checkDataValid(Date qq, Date qz) {
		if (qq != null && qz != null) {
			return true;
		}

		return false;
	}

	/**
	 * 检测存在可检测规则
	 *
	 * @param fetcher 检测器
	 * @param zsxmId  税种id
	 * @param zspmId  税目id
	 * @return boolean
	 */
	private static boolean checkExistRule(Fetcher fetcher, Long zsxmId, Long zspmId) {
		// 检测存在可检测规则
		Map<String, Object> cfg = getFetchConfig(zsxmId, zspmId);

		// 配置为空，认为未能正确检测
		if (cfg == null) {
			// Without a config row, check returns NONE_COMPARE_DATA before any data is fetched.
			return false;
		}

		// 填充context
		fetcher.getContext().setData(cfg);

		return true;
	}

	/**
	 * 检测存在数据
	 *
	 * @param fetcher 检测器
	 * @return boolean
	 */
	private static boolean checkExistData(Fetcher fetcher) {
		List<QFilter> filters = new ArrayList<>();

		Object obj = fetcher.getContext().getData(KEY_DATAEXISTCOMMAND);

		// With no data-exist command the data counts as present.
		if (obj == null) {
			return true;
		}

		String text = obj.toString();
		// The command may be one JSON object or an array of objects, and array items that are not
		// objects are skipped; any other JSON gives no filters, so the check passes.
		Object parsed = JSON.parse(text);
		if (parsed instanceof JSONObject) {
			QFilter filter = FetchParamHelper.buildFilter((JSONObject) parsed, fetcher.getContext());
			filters.add(filter);
		} else if (parsed instanceof JSONArray) {
			JSONArray jArray = (JSONArray) parsed;

			for (Object item : jArray) {
				if (item instanceof JSONObject) {
					QFilter filter = FetchParamHelper.buildFilter((JSONObject) item, fetcher.getContext());
					filters.add(filter);
				}
			}
		}

		boolean result = true;
		// Filters are combined with AND and evaluation stops at the first false.
		for (QFilter q : filters) {
			result = result && fetcher.condition(q);

			if (!result) {
				break;
			}
		}

		return result;
	}

	/**
	 * 检测申报状态准确性
	 *
	 * @param fetcher           检测器
	 * @param cmpDeclareStatus  财务申报状态
	 * @return boolean
	 */
	private static boolean checkDeclareStatus(Fetcher fetcher, String cmpDeclareStatus) {
		// 比较申报状态与网申状态的正确性
		String sbzt = (String) fetcher.getContext().getData(KEY_SBZT);
		String sbjg = (String) fetcher.getContext().getData(KEY_SBJG);

		List<Map<String, Object>> declares = (List<Map<String, Object>>) fetcher.getContext().getData(KEY_FETCH_DECLAREMAIN);

		String declareStatus = cmpDeclareStatus;

		if (declares != null && declares.size() > 0) {
			// Only the first declare record is consulted, even if more were fetched.
			declareStatus = (String) declares.get(0).get("declarestatus");
		}

		// sbzt takes precedence, and sbjg is compared only when sbzt is empty.
		if (StringUtils.isNotEmpty(sbzt)) {
			return checkSbzt(sbzt, declareStatus);
		} else if (StringUtils.isNotEmpty(sbjg)) {
			return checkSbjg(sbjg, declareStatus);
		}

		return false;
	}

	/**
	 * 检测结果状态准确性
	 *
	 * @param fetcher 检测器
	 * @return boolean
	 */
	private static boolean checkStatusValid(Fetcher fetcher) {
		String sbzt = (String) fetcher.getContext().getData(KEY_SBZT);
		String sbjg = (String) fetcher.getContext().getData(KEY_SBJG);

		if (StringUtils.isNotEmpty(sbzt)) {
			// The same code that checkSbzt later looks up must resolve here, otherwise the entry
			// is not comparable.
			SbztEnum sbztEnum = SbztEnum.valueOfCode(sbzt);
			return (sbztEnum != null);
		} else if (StringUtils.isNotEmpty(sbjg)) {
			SbjgEnum sbjgEnum = SbjgEnum.valueOfName(sbjg);
			return (sbjgEnum != null);
		}

		return false;
	}

	/**
	 * 比较申报状态
	 *
	 * @param sbzt         申报状态
	 * @param cmpDeclareStatus 比较申报状态
	 * @return boolean
	 */
	private static boolean checkSbzt(String sbzt, String cmpDeclareStatus) {
		// 比较申报状态与网申状态的正确性
		if (StringUtils.isEmpty(cmpDeclareStatus)) {
			// With no status to compare, the result is reported as a mismatch.
			return false;
		}

		SbztEnum sbztEnum = SbztEnum.valueOfCode(sbzt);

		// For example, NONEDECLARE with "submitted" matches, while DECLARED matches only
		// "declared"; any other enum value gives false.
		if (SbztEnum.NONEDECLARE == sbztEnum) {
			for (String status : KD_SBZT_NODECLARED) {
				if (status.equals(cmpDeclareStatus)) {
					return true;
				}
			}
		} else if (SbztEnum.DECLARED == sbztEnum) {
			for (String status : KD_SBZT_DECLARED) {
				if (status.equals(cmpDeclareStatus)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 比较申报结果
	 *
	 * @param sbjg         申报结果
	 * @param declareStatus 比较申报状态
	 * @return boolean
	 */
	private static boolean checkSbjg(String sbjg, String declareStatus) {
		// 申报结果与申报单中的申报状态对比, 要注意：
		// 1、未申报对于多个状态，故存在一对多的对比情况，代码以未申报和已申报两个维度来进行比较
		// 2、未查询到申报状态值，直接认为不一致
		if (StringUtils.isEmpty(declareStatus)) {
			return false;
		}

		// A name that resolves to no enum value is in neither group, so the method falls through
		// to false.
		SbjgEnum sbjgEnum = SbjgEnum.valueOfName(sbjg);

		// 未申报
		for (SbjgEnum item : SBJG_NODECLARED) {
			if (item == sbjgEnum) {
				return Arrays.asList(KD_SBZT_NODECLARED).contains(declareStatus);
			}
		}

		// 已申报
		for (SbjgEnum item : SBJG_DECLARED) {
			if (item == sbjgEnum) {
				return DeclareStatusEnum.DECLARED.getCode().equals(declareStatus);
			}
		}

		return false;
	}

	/**
	 * 执行提取步骤
	 *
	 * @param fetcher 检测器
	 */
	private static void exeFetchSteps(Fetcher fetcher) {
		// 执行获取数据步骤, 忽略空配置值
		Object stepCmd = fetcher.getContext().getData(KEY_STEPCOMMAND);
		// A missing or empty step command means no data is fetched.
		if (stepCmd == null) {
			return;
		}

		String text = stepCmd.toString();

		if (StringUtils.isEmpty(text)) {
			return;
		}

		// Steps run in array order, and each is built against the current context.
		JSONArray jArray = JSON.parseArray(text);
		for (Object item : jArray) {
			if (item instanceof JSONObject) {
				FetcherStep step = FetchParamHelper.buildFetcherStep((JSONObject) item, fetcher.getContext());

				Object param = step.getStepParam();

				// A FetchParam is passed to fetch and a CalCommand to cal, and any other step
				// parameter is ignored.
				if (param instanceof FetchParam) {
					fetcher.fetch((FetchParam) param);
				} else if (param instanceof CalCommand) {
					fetcher.cal((CalCommand) param);
				}
			}
		}
	}

	/**
	 * 检测过程条件
	 *
	 * @param fetcher
	 * @return boolean
	 */
	private static boolean checkFetcherCondition(Fetcher fetcher) {
		List<QFilter> filters = new ArrayList<>();

		// This follows the same parsing and AND rules as checkExistData, but the caller turns a
		// false here into DIFF instead of NONE_COMPARE_DATA.
		Object obj = fetcher.getContext().getData(KEY_CONDITIONCOMMAND);
		if (obj == null) {
			return true;
		}

		String text = obj.toString();

		Object parsed = JSON.parse(text);
		if (parsed instanceof JSONObject) {
			QFilter filter = FetchParamHelper.buildFilter((JSONObject) parsed, fetcher.getContext());
			filters.add(filter);
		} else if (parsed instanceof JSONArray) {
			JSONArray jArray = (JSONArray) parsed;

			for (Object item : jArray) {
				if (item instanceof JSONObject) {
					QFilter filter = FetchParamHelper.buildFilter((JSONObject) item, fetcher.getContext());
					filters.add(filter);
				}
			}
		}

		boolean result = true;
		for (QFilter q : filters) {
			result = result && fetcher.condition(q);

			if (!result) {
				break;
			}
		}

		return result;
	}

	/**
	 * @param zsxmId
	 * @param zspmId 此处可为空，置为0L
	 * @return
	 */
	private static Map<String, Object> getFetchConfig(Long zsxmId, Long zspmId) {
		// 检测存在可检测规则
		QFilter filter = new QFilter("zsxm.id", "=", zsxmId);

		// 税目不存在，置为0L;
		QFilter zspmFilter = new QFilter("zspm", "=", 0L);
		// A config row with zspm 0 applies to the whole tax kind, and an item-specific row is also
		// accepted when an item id is given; with a null item id only the zspm 0 rows match.
		if (zspmId != null) {
			zspmFilter.or("zspm.id", "=", zspmId);
		}

		filter.and(zspmFilter);

		DynamicObject dyn = QueryServiceHelper.queryOne("tsate_checklist_config",
				"conditioncfg_tag,stepcfg_tag,dataexistcfg_tag",
				new QFilter[]{filter});

		// No matching row makes checkExistRule return false.
		if (dyn == null) {
			return null;
		}

		String conditioncfg = dyn.getString("conditioncfg_tag");
		String dataexistCfg = dyn.getString("dataexistcfg_tag");
		String stepCfg = dyn.getString("stepcfg_tag");
		Map<String, Object> map = new HashMap<>(4);
		map.put(KEY_CONDITIONCOMMAND, conditioncfg);
		map.put(KEY_DATAEXISTCOMMAND, dataexistCfg);
		map.put(KEY_STEPCOMMAND, stepCfg);
		return map;
	}

	private static void updateChecklist(Long entryId, CompareResultEnum compare) {
		// 更新实体比较结果字段
		QFilter filter = new QFilter("checklist.id", "=", entryId);
		// Loads the owning group with its checklist entries, because the result is stored on an
		// entry row inside the group.
		DynamicObject dyn =
				BusinessDataServiceHelper.loadSingle(TSATE_CHECKLIST_GROUP, "checklist.id,checklist.compareresult",
						new QFilter[]{filter});
		DynamicObjectCollection checklists = dyn.getDynamicObjectCollection("checklist");
		for (DynamicObject item : checklists) {
			// The Long ids are compared by value, and only the matching entry in the group is
			// changed.
			if (entryId.compareTo(item.getLong("id")) == 0) {
				item.set("compareresult", compare.getCode());
				break;
			}
		}
		// Saves the whole group object, including its entry collection.
		SaveServiceHelper.update(dyn);
	}

}
