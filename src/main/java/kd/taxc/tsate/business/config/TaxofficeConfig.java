/*
 * Maps registered organizations to their tax office and to the topmost office above it, and serves
 * the details of single offices. Office ids per organization come from the org configuration
 * injected through setOrgCfg. On the first lookup, all tax office records are loaded into an
 * id-to-details map, and a second map from each office to its top ancestor is built from it. Both
 * maps are then reused by later calls on the same instance.
 */
package kd.taxc.tsate.business.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.tsate.common.metadata.MetadataUtil;

public class TaxofficeConfig implements ITaxofficeConfig {

    /**
     * Set only after both maps are filled, so later calls skip the reload.
     */
    private boolean taxofficeInit = false;
    private IOrgBaseConfig orgCfg;
    /**
     * Office id to the id of its topmost ancestor; an office with no parent maps to itself.
     */
    private Map<Long, Long> taxofficeRelation = new HashMap<>(64);
    private Map<Long, Map<String, Object>> taxofficeInfo = new HashMap<>(64);

    public void setOrgCfg(IOrgBaseConfig orgCfg) {
        this.orgCfg = orgCfg;
    }

    @Override
    public Map<Long, Long> getTaxofficeId(List<Long> orgIds) {
        // setOrgCfg must be called before any office lookup, including the one made inside
        // getTopTaxofficeId.
        if (orgCfg == null) {
            throw new KDBizException(ResManager.loadKDString("组织配置信息为空，应该先调用setOrgCfg方法", "TaxofficeConfig_0", "taxc-tsate-business", new Object[0]));
        }

        return orgCfg.getOrgTaxofficeId(orgIds);
    }

    /**
     * 获取当前登记主体的主体机关信息
     *
     * @param orgIds 登记主体 id
     * @return 登记主体 id 到主体机关 id 的映射
     */
    @Override
    public Map<Long, Long> getTopTaxofficeId(List<Long> orgIds) {
        initTaxoffice();
        // 获取每个主体的税务局id
        Map<Long, Long> orgTaxoffice = getTaxofficeId(orgIds);
        // 返回值map, 结构<登记主体id, 主体机关id>
        Map<Long, Long> orgTopTaxofficeId = new HashMap<>(8);
        for (Map.Entry<Long, Long> item : orgTaxoffice.entrySet()) {
            Long orgId = item.getKey();
            Long orgTaxofficeId = item.getValue();
            // 获取当前局id的主体机关id
            Long topOfficeId = taxofficeRelation.get(orgTaxofficeId);
            orgTopTaxofficeId.put(orgId, topOfficeId);
        }

        return orgTopTaxofficeId;
    }

    /**
     * 获取单个主体机关的具体信息
     * @param taxofficeId 主体机关 id
     * @return taxofficeInfo 主体机关信息 id、name、number、longnumber、parent
     */
    @Override
    public Map<String, Object> getTaxofficeInfo(Long taxofficeId) {
        initTaxoffice();
        return taxofficeInfo.get(taxofficeId);
    }

    /**
     * 初始化税务机关数据
     */
    private void initTaxoffice(){
        // 已初始化过的跳过
        if (taxofficeInit){
            return ;
        }
        // 初始化主管税务机构信息
        initTaxofficeInfo();
        // 初始化税局关系
        initTaxofficeRelation();

        // 标记已初始化
        taxofficeInit = true;
    }

    /**
     * 初始化主管税务机构信息
     */
    private void initTaxofficeInfo(){
        // 查询全部税务机关
        Map<Object, DynamicObject> taxOffices = BusinessDataServiceHelper.loadFromCache(
                "bastax_taxorgan",
                MetadataUtil.getAllFieldString("bastax_taxorgan"),
                new QFilter[0]
        );

        // 将数据按照结构<税务机关id, 税务机关信息>放到 taxofficeInfo 中
        for(DynamicObject taxOffice : taxOffices.values()){
            Long id = taxOffice.getLong("id");
            Map<String, Object> info= new HashMap<>(8);
            info.put("id", id);
            info.put("name", taxOffice.getString("name"));
            info.put("number", taxOffice.getString("number"));
            info.put("longnumber", taxOffice.getString("longnumber"));
            // getParent treats a stored parent of null or 0 as the root of the chain.
            info.put("parent", taxOffice.getLong("parent.id"));
            taxofficeInfo.put(id, info);
        }
    }

    /**
     * 初始化税局关系
     */
    private void initTaxofficeRelation(){
        for (Long id : taxofficeInfo.keySet()){
            // Example: if office 3 has parent 2 and office 2 has parent 0, office 3 maps to 2 and
            // office 2 maps to itself.
            taxofficeRelation.put(id, getParent(id));
        }
    }

    /**
     * 递归获取一个主管税务机构的顶级主管税务机构
     * @param taxofficeId 主管税务机构 id
     * @return 顶级的主管税务机构 id
     */
    private Long getParent(Long taxofficeId){
        // 获取主管税务机构的父级机构id
        Map<String, Object> info = taxofficeInfo.get(taxofficeId);
        if (info != null && info.containsKey("parent")){
            Long parentId = (Long) info.get("parent");
            if (parentId == null || parentId == 0){
                return taxofficeId;
            }
            // 递归获取税局的父级
            return getParent(parentId);
        }

        // Reached when the id is not among the loaded offices, so a parent id outside the loaded
        // set ends the walk at that parent id.
        return taxofficeId;
    }

}
