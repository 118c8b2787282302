package kd.sihc.soehrr.opplugin.basedata;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 报表分类保存、提交：删除界面确认过的快速填报规则（操作参数 pengdingIds，逗号分隔的规则id），
 * 它们用到了分类上移除的系统取数策略
 */
public class RptClassifySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String pengdingIds = getOption().getVariableValue("pengdingIds", "");
        if (StringUtils.isNotEmpty(pengdingIds)) {
            new HRBaseServiceHelper("soehrr_rapidaccess").delete(Arrays.stream(pengdingIds.split(","))
                .map(Long::valueOf).toArray());
        }
    }
}
