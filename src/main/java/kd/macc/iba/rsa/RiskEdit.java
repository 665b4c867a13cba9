/*
 * Drives the risk bill form (iba_risk), whose behaviour depends on billstatus "A", "C" or "D". A
 * new bill takes its duty org and group from show parameters once per page. Each data bind sets
 * permission flags for the header and both entries, seeds analysis rows named "0" and "1", and for
 * "C" refreshes plan overdue state. Save first copies the relevant analysis row's score and level
 * to the header, then logs row "1" and refreshes. Lookups are filtered, and checkin waits for a
 * saved, unchanged bill.
 */
package kd.macc.iba.rsa;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.macc.iba.rsa.helper.OrgHelper;
import kd.macc.iba.rsa.helper.RiskAnalysisLogHelper;
import kd.macc.iba.rsa.helper.RiskHelper;

public class RiskEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(RiskEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The "status" page cache key stops the show-parameter values from being applied again if
        // afterCreateNewData fires more than once for the same page.
        IPageCache pageCache = this.getView().getPageCache();
        String status = pageCache.get("status");
        if (status == null) {
            initBasicData();
            pageCache.put("status", "inited");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Permission flags are set from the entry rows as loaded. Rows that initAnaEntryData adds
        // afterwards are not covered by that pass.
        initControlLock();
        initAnaEntryData();
        initCalEntryData();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7过滤
        BasedataEdit dutyOrgBaseData = (BasedataEdit) this.getControl("dutyorg");
        dutyOrgBaseData.addBeforeF7SelectListener(this);

        BasedataEdit riskItemBaseData = (BasedataEdit) this.getControl("riskitem");
        riskItemBaseData.addBeforeF7SelectListener(this);

        BasedataEdit execOrgBaseData = (BasedataEdit) this.getControl("c_execorg");
        execOrgBaseData.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();

        if (StringUtils.equals("dutyorg", propertyName)) {
            // The risk item lookup is filtered by the duty org, so changing the duty org clears a
            // risk item that may not belong to the new org.
            model.setValue("riskitem", null);
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if ("save".equals(operateKey)) {
            // Score and level are copied to the header before the save so they are stored with it;
            // afterDoOperation restores the previous values if the save fails.
            BigDecimal oldScore = (BigDecimal) model.getValue("riskscore");
            DynamicObject oldLevel = (DynamicObject) model.getValue("risklevel");
            view.getPageCache().put("oldriskscore", oldScore == null ? "" : oldScore.toPlainString());
            view.getPageCache().put("oldrisklevel", oldLevel == null ? "" : String.valueOf(oldLevel.getLong("id")));
            updateRiskScoreAndLevel();
            return;
        }

        if ("checkin".equals(operateKey)) {
            // Checkin needs a stored, unchanged bill: a null or 0 id means it was never saved, and
            // getDataChanged catches pending edits. initControlLock resets the changed flag after
            // its writes, so those writes alone do not block checkin.
            Long pkId = (Long) model.getValue("id");
            boolean dataChanged = model.getDataChanged();

            if (pkId == null || pkId == 0L || dataChanged) {
                view.showErrorNotification(ResManager.loadKDString("风险单未保存，请先进行保存。", "RiskEdit_0", "macc-iba-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String operateKey = args.getOperateKey();

        OperationResult operationResult = args.getOperationResult();

        if (StringUtils.equals("save", operateKey)) {
            if (!operationResult.isSuccess()) {
                //保存失败，重置风险评分和等级
                String oldScore = view.getPageCache().get("oldriskscore");
                String oldLevel = view.getPageCache().get("oldrisklevel");
                model.setValue("riskscore", StringUtils.isEmpty(oldScore) ? null : new BigDecimal(oldScore));
                model.setValue("risklevel", StringUtils.isEmpty(oldLevel) ? null : Long.valueOf(oldLevel));
                return;
            }

            DynamicObjectCollection anaEntryEntity = this.getModel().getEntryEntity("anaentryentity");

            // Only rows named "1" that have a level are logged; all other rows are skipped.
            for (DynamicObject entryDy : anaEntryEntity) {
                String name = entryDy.getString("a_name");
                DynamicObject riskLevelDy = entryDy.getDynamicObject("a_level");

                if (StringUtils.equals("1", name)) {
                    Long pkId = (Long) model.getValue("id");

                    // RiskAnalysisLogHelper.save needs the stored bill id. If the id is missing,
                    // the method returns before the refresh below.
                    if (pkId != null && pkId != 0L) {
                        if (riskLevelDy != null) {
                            RiskAnalysisLogHelper.save(pkId, entryDy);
                            logger.error("[DATA-RSA] RiskEdit afterDoOperation saveAnalysisLog success!");
                        }

                        // continue keeps scanning, so every row named "1" that has a level is
                        // logged.
                        continue;
                    }


                    return;
                }
            }

            //保存成功，刷新界面
            view.invokeOperation("refresh");
            return;
        }

        if (StringUtils.equals("checkin", operateKey)) {
            if (operationResult.isSuccess()) {
                // Refreshing reloads the bill, so afterBindData recomputes permission flags and
                // entry rows from the stored data.
                view.invokeOperation("refresh");
                return;
            }
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((BasedataEdit) evt.getSource()).getKey();

        if (StringUtils.equals("dutyorg", key)) {
            //过滤出有权限的[自己+子集]组织
            List<Long> orgList = OrgHelper.getPermSubOrgList("iba_risk", "47156aff000000ac");
            QFilter idFilter = new QFilter("id", "in", orgList);
            evt.addCustomQFilter(idFilter);
            return;
        }

        if (StringUtils.equals("riskitem", key)) {
            // The risk item filter is built from the duty org, so the lookup is cancelled with a
            // prompt until a duty org is chosen.
            Long dutyOrgId = (Long) this.getModel().getValue("dutyorg_id");

            if (dutyOrgId == null || dutyOrgId == 0L) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择责任部门。", "RiskEdit_1", "macc-iba-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }


            //过滤出与责任部门有包含关系的风险事项
            QFilter riskItemFilter = BaseDataServiceHelper.getBaseDataFilter("iba_riskitem", dutyOrgId);
            evt.addCustomQFilter(riskItemFilter);
            return;
        }

        //管控执行部门限定为全部下级组织
        if (StringUtils.equals("c_execorg", key)) {
            // Unlike the duty org lookup, this list is fetched without a permission item.
            List<Long> allSubOrgList = OrgHelper.getAllSubOrgList();
            QFilter idFilter = new QFilter("id", "in", allSubOrgList);
            evt.addCustomQFilter(idFilter);
            return;
        }

    }


    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();

        //清空分析信息分录
        DynamicObjectCollection entryEntity = model.getEntryEntity("anaentryentity");
        // A copy starts with no analysis rows. When afterBindData runs, initAnaEntryData seeds a
        // row "0" if the copy has no id or is in status "A".
        entryEntity.clear();
    }


    //初始化基础数据
    private void initBasicData() {

        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // Both parameters arrive as strings; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        String orgIdStr = (String) view.getFormShowParameter().getCustomParam("orgId");
        String riskGroupIdStr = (String) view.getFormShowParameter().getCustomParam("riskGroupId");

        if (!StringUtils.isEmpty(orgIdStr)) {
            Long orgId = Long.valueOf(orgIdStr);
            model.setValue("dutyorg", orgId);
        } else {
            // Without an orgId parameter the duty org is set to null explicitly, clearing any
            // default value.
            model.setValue("dutyorg", null);
        }

        if (!StringUtils.isEmpty(riskGroupIdStr)) {
            model.setValue("group", Long.valueOf(riskGroupIdStr));
        }

    }

    private void initControlLock() {
        IDataModel model = this.getModel();
        Long curUserId = RequestContext.get().getCurrUserId();
        // The "rsa" app id is passed to every permission check below.
        String appId = AppMetadataCache.getAppInfo("rsa").getAppId();
        String billStatus = (String) model.getValue("billstatus");

        // The three header flags start at "0". "1" is written when a permission check fails, and
        // into all three flags in status "D". The plan tab gets "2" when the user is neither the
        // duty user nor a super user.
        String permBillValue = "0";
        String permTabMonValue = "0";
        String permTabCalValue = "0";

        if (StringUtils.equals("A", billStatus)) {
            // In status "A" only the bill-level permission is checked, with no org. Both entry
            // flag columns are reset to "0" on every row.
            boolean modifyResult = PermissionServiceHelper.checkPermission(curUserId, appId, "iba_risk", "4715a0df000000ac");

            if (!modifyResult) {
                permBillValue = "1";
            }

            //重置分析信息分录权限
            DynamicObjectCollection anaEntryEntity = this.getModel().getEntryEntity("anaentryentity");

            for (DynamicObject entryDy : anaEntryEntity) {
                // seq is 1-based, so the row with seq 3 is written at index 2.
                int rowIndex = entryDy.getInt("seq") - 1;
                model.setValue("a_perm", "0", rowIndex);
            }

            //重置管控计划分录权限
            DynamicObjectCollection calEntryEntity = model.getEntryEntity("calentryentity");

            for (DynamicObject entryDy : calEntryEntity) {
                int rowIndex = entryDy.getInt("seq") - 1;
                model.setValue("c_perm", "0", rowIndex);
            }

            model.setValue("permbill", permBillValue);
            model.setValue("permtabmon", permTabMonValue);
            model.setValue("permtabcal", permTabCalValue);
            // Clearing the changed flag keeps these flag writes from counting as edits, which the
            // checkin check in beforeDoOperation would otherwise reject.
            model.setDataChanged(false);
            return;
        }

        if (StringUtils.equals("C", billStatus)) {
            Long dutyOrgId = (Long) model.getValue("dutyorg_id");
            DynamicObjectCollection anaEntryEntity = this.getModel().getEntryEntity("anaentryentity");

            // This overload checks against the duty org and returns an int; the code treats 0 as
            // no permission.
            int resRiskResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId, "iba_risk", "56C1N35831CJ");

            for (DynamicObject entryDy : anaEntryEntity) {
                String entryPerm = "0";

                String name = entryDy.getString("a_name");
                int rowIndex = entryDy.getInt("seq") - 1;

                //原始分析行不可修改
                if (StringUtils.equals("0", name)) {
                    entryPerm = "1";
                }

                //无权限时残余分析行不可修改
                if (StringUtils.equals("1", name) && resRiskResult == 0) {
                    entryPerm = "1";
                }

                model.setValue("a_perm", entryPerm, rowIndex);
            }


            // The monitoring tab uses the same permission item as the status "A" check, but scoped
            // to the duty org.
            int monitorResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId, "iba_risk", "4715a0df000000ac");

            if (monitorResult == 0) {
                permTabMonValue = "1";
            }

            int updatePlanResult = PermissionServiceHelper.checkPermission(curUserId, dutyOrgId, appId, "iba_risk", "56C25WHW98XX");

            // Without the plan-update permission, the whole plan tab gets "1" and row flags are
            // not set in this pass. With it, a user who is neither the duty user nor a super user
            // gets "2" on the tab. That user also gets "2" on rows where they are the executing
            // user and "1" elsewhere. For example, user 7 on a bill whose duty user is 5 gets "2"
            // on a row whose c_execuser is 7.
            if (updatePlanResult == 0) {
                permTabCalValue = "1";
            } else {
                Long dutyUserId = (Long) model.getValue("dutyuser_id");
                boolean isSuperUser = PermissionServiceHelper.isSuperUser(curUserId);

                DynamicObjectCollection calEntryEntity = model.getEntryEntity("calentryentity");

                // curUserId is a Long, so equals compares values; a null dutyuser_id never
                // matches.
                if (!curUserId.equals(dutyUserId) && !isSuperUser) {
                    permTabCalValue = "2";
                }

                for (DynamicObject entryDy : calEntryEntity) {
                    String entryPerm = "0";
                    DynamicObject execUserDy = entryDy.getDynamicObject("c_execuser");
                    int rowIndex = entryDy.getInt("seq") - 1;

                    if (!curUserId.equals(dutyUserId) && !isSuperUser) {
                        if (execUserDy != null && curUserId.equals(execUserDy.getLong("id"))) {
                            entryPerm = "2";
                        } else {
                            entryPerm = "1";
                        }
                    }

                    model.setValue("c_perm", entryPerm, rowIndex);

                }

            }

            model.setValue("permbill", permBillValue);
            model.setValue("permtabmon", permTabMonValue);
            model.setValue("permtabcal", permTabCalValue);
            model.setDataChanged(false);
            return;
        }

        if (StringUtils.equals("D", billStatus)) {
            // Status "D" sets all three header flags to "1" and leaves the entry row flags as they
            // are.
            permBillValue = "1";
            permTabMonValue = "1";
            permTabCalValue = "1";

            model.setValue("permbill", permBillValue);
            model.setValue("permtabmon", permTabMonValue);
            model.setValue("permtabcal", permTabCalValue);
            model.setDataChanged(false);
        }


    }

    private void initAnaEntryData() {
        IDataModel model = this.getModel();
        Long pkId = (Long) model.getValue("id");
        String billStatus = (String) model.getValue("billstatus");

        DynamicObjectCollection anaEntryEntity = model.getEntryEntity("anaentryentity");

        // A bill with no id gets exactly one analysis row, named "0", at index 0.
        if (pkId == null || pkId == 0L) {
            model.batchCreateNewEntryRow("anaentryentity", 1);
            model.setValue("a_name", "0", 0);
            // The flag is cleared so that seeding a row does not count as an edit.
            model.setDataChanged(false);
            return;
        }

        if (StringUtils.equals("A", billStatus)) {
            // A saved "A" bill gets the "0" row only when its analysis entry is empty, so existing
            // rows are kept.
            if (anaEntryEntity.isEmpty()) {
                model.batchCreateNewEntryRow("anaentryentity", 1);
                model.setValue("a_name", "0", 0);
                model.setDataChanged(false);
            }
            return;
        }

        // A "C" bill with only its "0" row gets a second row named "1" at index 1. Bills with zero
        // rows or two or more rows are left alone, so the row is added only once.
        if (StringUtils.equals("C", billStatus) && anaEntryEntity.size() == 1) {
            model.batchCreateNewEntryRow("anaentryentity", 1);
            model.setValue("a_name", "1", 1);
            model.setDataChanged(false);
            return;
        }

    }

    private void initCalEntryData() {
        IDataModel model = this.getModel();
        String billStatus = (String) model.getValue("billstatus");

        if (StringUtils.equals("C", billStatus)) {
            // This runs on every bind of a "C" bill, including the refresh after a save or
            // checkin.
            Long pkId = (Long) model.getValue("id");
            //更新计划超期情况
            RiskHelper.updateOverDue(pkId);
            logger.error("[DATA-RSA] RiskEdit initCalEntryData updateOverDue success!");
        }
    }


    //将分析分录的风险评分和风险等级写到主界面
    private void updateRiskScoreAndLevel() {
        IDataModel model = this.getModel();
        String billStatus = (String) model.getValue("billstatus");

        DynamicObjectCollection anaEntryEntity = this.getModel().getEntryEntity("anaentryentity");

        // In status "A" the header takes score and level from row "0". If the row has no level,
        // risklevel is cleared but the score is still copied.
        if (StringUtils.equals("A", billStatus)) {
            for (DynamicObject entryDy : anaEntryEntity) {
                String name = entryDy.getString("a_name");

                if (StringUtils.equals("0", name)) {
                    BigDecimal riskScore = entryDy.getBigDecimal("a_score");
                    model.setValue("riskscore", riskScore);
                    DynamicObject riskLevelDy = entryDy.getDynamicObject("a_level");

                    if (riskLevelDy == null) {
                        model.setValue("risklevel", null);
                        return;
                    }

                    model.setValue("risklevel", riskLevelDy.getLong("id"));
                    return;
                }
            }
        }

        // In status "C" the header takes values from row "1" only when that row has a level.
        // Otherwise the header keeps its score and level, and isresidue is not set.
        if (StringUtils.equals("C", billStatus)) {
            for (DynamicObject entryDy : anaEntryEntity) {
                String name = entryDy.getString("a_name");

                if (StringUtils.equals("1", name)) {
                    BigDecimal riskScore = entryDy.getBigDecimal("a_score");
                    DynamicObject riskLevelDy = entryDy.getDynamicObject("a_level");

                    if (riskLevelDy == null) {
                        return;
                    }

                    // isresidue is set to "1" exactly when the header values come from row "1".
                    model.setValue("isresidue", "1");
                    model.setValue("riskscore", riskScore);
                    model.setValue("risklevel", riskLevelDy.getLong("id"));
                    return;
                }
            }
        }
    }

}
