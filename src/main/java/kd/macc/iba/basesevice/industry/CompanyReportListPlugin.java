/*
 * Shows the listed-company financial report list as read-only: the new, edit and delete buttons
 * are hidden at initialization. The only way to change the data is the "sync" operation, which
 * runs a CompanyReportRunnable fed with the bridge descriptions of every FAFDaaSIndPathEnums
 * constant.
 */
package kd.macc.iba.basesevice.industry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.iba.faf.enums.FAFDaaSIndPathEnums;
import kd.macc.iba.faf.industry.CompanyReportRunnable;

/**
 * @description: 上市公司财务报表表单插件,设置不能新增、修改、删除,只能同步数据
 */
public class CompanyReportListPlugin extends AbstractListPlugin {
    /**
     * Built once per class load, in the enum's declaration order, and wrapped as unmodifiable so
     * no caller can alter the shared list.
     */
    public static final List<String> DAAS_CONSTANTS = Collections.unmodifiableList(Arrays.stream(FAFDaaSIndPathEnums.values()).map(FAFDaaSIndPathEnums::getBridgeDescription).collect(Collectors.toList()));
    private static final String SYNC = "sync";

    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(Boolean.FALSE, "btnnew", "btnedit", "btndel");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate formOperate = (FormOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        //数据同步DaaS
        if (SYNC.equals(operateKey)) {
            CompanyReportRunnable companyReportRunnable = new CompanyReportRunnable(DAAS_CONSTANTS);
            // run() is called directly, so the whole sync executes on the calling thread inside
            // beforeDoOperation, before the "sync" operation itself continues.
            companyReportRunnable.run();
        }
    }
}
