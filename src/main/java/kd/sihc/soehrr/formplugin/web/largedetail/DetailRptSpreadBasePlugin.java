package kd.sihc.soehrr.formplugin.web.largedetail;

import java.util.List;

import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

/**
 * 大明细表页面插件基类：明细行按页显示，保存时由服务把区域数据写成明细文件后交回页面
 */
public abstract class DetailRptSpreadBasePlugin extends SihcSpreadBasePlugin {

    /**
     * 区域数据已写成明细文件（每个工作表一个）
     */
    public abstract void returnFileData(List<DetailFileData> fileDatas);

    /**
     * 当前工作表的填报区是否超过允许的最大行数
     */
    public abstract boolean isMoreThanMaxRowNum();
}
