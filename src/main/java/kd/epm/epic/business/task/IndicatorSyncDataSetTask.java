/*
 * Reads the indicator ids from the job parameter ids and loads those indicators through
 * IndicatorServiceHelper. Each indicator is mapped to a document of its definition, with its
 * dimensions as "number name" strings. All documents are upserted into the index named by
 * IndicatorServiceHelper.ENTITY. Documents already in the index are never removed here.
 */
package kd.epm.epic.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobTask;
import kd.epm.epic.business.indicator.Indicator;
import kd.epm.epic.business.indicator.IndicatorServiceHelper;
import kd.epm.epic.business.task.service.KnowledgeIndexService;

/**
 * 把所选指标（参数 ids）的定义同步到智能体知识库的 epic_indicator 索引
 */
public class IndicatorSyncDataSetTask extends RealTimeJobTask {
    @Override
    public JobResult execute() {
        List<Long> ids = getCustomParam("ids");
        List<Map<String, Object>> docs = new ArrayList<>();
        for (Indicator indicator : IndicatorServiceHelper.get().find(new QFilter("id", "in", ids))) {
            // The id is stored as a string, the same form other index documents use for their ids.
            docs.add(MapInitHelper.ofMap("id", String.valueOf(indicator.getId()), "number", indicator.getNumber(),
                    "name", indicator.getName(), "type", indicator.getType(), "metric", indicator.getMetric(),
                    "formula", indicator.getIndicatorFormula(), "filters", indicator.getFilters(),
                    "dims", indicator.getDimlist().stream().map(d -> d.getNumber() + " " + d.getNameString())
                            .collect(Collectors.toList())));
        }
        KnowledgeIndexService.get().upsert(IndicatorServiceHelper.ENTITY, docs);
        // The count is the number of indicators found, which can be fewer than the ids passed.
        return JobResult.success(docs.size());
    }
}
