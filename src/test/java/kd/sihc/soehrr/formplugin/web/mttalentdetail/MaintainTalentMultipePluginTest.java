/*
 * Opens the multi-strategy maintain form for task 101 with strategies 701, 702 and 799. It expects
 * the caption, and one soehrr_mttalentdetail embedded per strategy with its list filtered by task
 * 101. The tabs run 702 then 701, and 799 gets no tab.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import org.junit.Test;

import kd.sihc.soehrr.Scenario;

public class MaintainTalentMultipePluginTest {

    @Test
    public void oneTabPerStrategySortedByNumberEachEmbeddingTheTasksDetailList() {
        Scenario.play("data src/test/resources/data/strategy.json",
            "open soehrr_mttalentmultipe {\"filltaskid\": 101, \"reportclassifyid\": 601, \"datastrategyids\": [701, 702, 799]}")
            .has("caption=明细数据维护-总部填报")
            .inOrder("showForm soehrr_mttalentdetail (InContainer in 702)",
                "params={filltaskid=101, datastrategyid=702, reportclassifyid=601, isinsteadtask=null}",
                "[list soehrr_persondetail] filters [filltask = 101]", "in 701",
                "tabap addControls [702 人员信息, 701 竞赛获奖]");
    }
}
