/*
 * Detail form for one dimension synchronization log, identified by the dimlogid custom parameter.
 * It reads the log's comma-separated success and failure id lists and fills the entry grid with
 * each item's number and name. Successes come first with synstatus "1", then failures with "0".
 * fieldtype decides the lookup: "Basedata" queries each entity named in fieldnumber, and any other
 * value queries bos_assistantdata_detail filtered by the group ids in fieldnumber. Loading errors
 * are handed to PluginExceptionHelper.
 */
package kd.macc.iba.system;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.iba.formplugin.helper.PluginExceptionHelper;

public class DimensionSynDetailFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject evt) {
		try {
			setListData();
		} catch (Exception e) {
			PluginExceptionHelper.throwKDBizException(e);
		}
	}

	private void setListData() {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object dimlogid = formShowParameter.getCustomParam("dimlogid");

		QFilter filter0 = new QFilter("id", "=", dimlogid);
		DynamicObject synlog = QueryServiceHelper.queryOne("iba_dim_vector_synlog",
				"billfail_tag, billsuccess_tag, fieldnumber,fieldtype", filter0.toArray());

		String billfail_tag = synlog.getString("billfail_tag");
		String billsuccess_tag = synlog.getString("billsuccess_tag");
		String fieldnumber = synlog.getString("fieldnumber");
		String fieldtype = synlog.getString("fieldtype");

		// Without fieldnumber there is nothing to query, so the grid is left untouched.
		if (StringUtils.isEmpty(fieldnumber)) {
			return;
		}
		String[] fields = fieldnumber.split(",");

		// 清除实体
		this.getModel().deleteEntryData("entryentity");

		// Failure ids are parsed leniently: blank and non-numeric parts are skipped and duplicates
		// collapse. For example, "12,,abc,15,12" gives {12, 15}.
		Set<Long> fails = new HashSet<Long>(8);
		if (StringUtils.isNotEmpty(billfail_tag)) {
			String[] split = billfail_tag.split(",");
			for (String idstr : split) {
				if (!StringUtils.isEmpty(idstr)) {
					try {
						fails.add(Long.parseLong(idstr));
					} catch (Exception e) {
						// do nothing
					}
				}
			}
		}

		Set<Long> successes = new HashSet<Long>(8);
		if (StringUtils.isNotEmpty(billsuccess_tag)) {
			String[] split = billsuccess_tag.split(",");
			for (String idstr : split) {
				if (!StringUtils.isEmpty(idstr)) {
					// Unlike failures, a non-numeric success id throws here and reaches the
					// exception handler in afterCreateNewData.
					successes.add(Long.parseLong(idstr));
				}
			}
		}

		// Rows are created up front for the total id count. Both passes below then fill them in
		// order through the shared index.
		int size = fails.size() + successes.size();
		if (size <= 0) {
			return;
		}
		this.getModel().batchCreateNewEntryRow("entryentity", size);

		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		int index = 0;

		// 成功
		if (successes.size() > 0) {
			// Each non-empty fieldnumber part is treated as an entity name and queried for the
			// success ids.
			if ("Basedata".equals(fieldtype)) {
				for (String field : fields) {
					if (!StringUtils.isEmpty(field)) {
						QFilter filter = new QFilter("id", "in", successes);
						DynamicObjectCollection query = QueryServiceHelper.query(field, "id, name, number",
								filter.toArray());
						for (DynamicObject dy : query) {
							DynamicObject dynamicObject = entryEntity.get(index);
							dynamicObject.set("synnumber", dy.getString("number"));
							dynamicObject.set("synname", dy.getString("name"));
							dynamicObject.set("synstatus", "1");
							index++;
						}
					}
				}
			} else {
				// Otherwise every fieldnumber part must parse as a group id, for example
				// "100,200". A blank or non-numeric part throws.
				Set<Long> groups = new HashSet<Long>(8);
				for (String num : fields) {
					groups.add(Long.parseLong(num));
				}
				QFilter qFilter = new QFilter("id", "in", successes);
				qFilter.and("group", "in", groups);
				DynamicObjectCollection bos_assistantdata_detail = QueryServiceHelper.query("bos_assistantdata_detail",
						"id,name,number", qFilter.toArray());
				for (DynamicObject dy : bos_assistantdata_detail) {
					DynamicObject dynamicObject = entryEntity.get(index);
					dynamicObject.set("synnumber", dy.getString("number"));
					dynamicObject.set("synname", dy.getString("name"));
					dynamicObject.set("synstatus", "1");
					index++;
				}
			}
		} // end success

		// 失败
		if (fails.size() > 0) {
			// Failure rows continue from where the success rows stopped, using the same lookup by
			// fieldtype.
			if ("Basedata".equals(fieldtype)) {
				for (String field : fields) {
					if (!StringUtils.isEmpty(field)) {
						QFilter filter = new QFilter("id", "in", fails);
						DynamicObjectCollection query = QueryServiceHelper.query(field, "id, name, number",
								filter.toArray());
						for (DynamicObject dy : query) {
							DynamicObject dynamicObject = entryEntity.get(index);
							dynamicObject.set("synnumber", dy.getString("number"));
							dynamicObject.set("synname", dy.getString("name"));
							dynamicObject.set("synstatus", "0");
							index++;
						}
					}
				}
			} else {
				Set<Long> groups = new HashSet<Long>(8);
				for (String num : fields) {
					groups.add(Long.parseLong(num));
				}
				QFilter qFilter = new QFilter("id", "in", fails);
				qFilter.and("group", "in", groups);
				DynamicObjectCollection bos_assistantdata_detail = QueryServiceHelper.query("bos_assistantdata_detail",
						"id,name,number", qFilter.toArray());
				for (DynamicObject dy : bos_assistantdata_detail) {
					DynamicObject dynamicObject = entryEntity.get(index);
					dynamicObject.set("synnumber", dy.getString("number"));
					dynamicObject.set("synname", dy.getString("name"));
					dynamicObject.set("synstatus", "0");
					index++;
				}
			}
		} // end fail

		// The grid is refreshed once after both passes have written their rows.
		this.getView().updateView("entryentity");
	}

}
