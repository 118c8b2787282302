package kd.sihc.soehrr.formplugin.web.mttalentdetail;

/**
 * 明细数据维护界面公共方法
 */
public final class MaintainTalentDetailViewCommon {

    private MaintainTalentDetailViewCommon() {
    }
}
