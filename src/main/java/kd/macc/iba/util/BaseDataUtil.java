/*
 * Base data helpers: the show parameter of a base data lookup (F7) list, in single or multiple
 * selection, with the members already chosen marked as selected.
 */
package kd.macc.iba.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

public class BaseDataUtil {

    /** 基础资料选择列表 */
    public static final String FORM_LISTF7 = "bos_listf7";

    private BaseDataUtil() {
    }

    /**
     * 创建基础资料F7列表的打开参数
     *
     * @param entityNumber 基础资料标识
     * @param isMultiSelect 是否多选
     * @param pkIdsText 已选的主键，以逗号分隔（可为空）
     */
    public static ListShowParameter createF7ShowParameter(String entityNumber, boolean isMultiSelect, String pkIdsText) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId(FORM_LISTF7);
        lsp.setBillFormId(entityNumber);
        lsp.setLookUp(true);
        lsp.setMultiSelect(isMultiSelect);
        lsp.setShowFilter(true);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        Object[] selected = parsePkIds(pkIdsText);
        if (selected.length > 0) {
            lsp.setSelectedRows(selected);
        }
        return lsp;
    }

    /**
     * "1,2,3" -> [1L, 2L, 3L]; a part that is no number is kept as text.
     */
    private static Object[] parsePkIds(String pkIdsText) {
        if (StringUtils.isBlank(pkIdsText)) {
            return new Object[0];
        }
        List<Object> pks = new ArrayList<>();
        for (String part : pkIdsText.split(",")) {
            String pk = part.trim();
            if (pk.isEmpty()) {
                continue;
            }
            pks.add(pk.matches("-?\\d+") ? Long.valueOf(pk) : pk);
        }
        return pks.toArray();
    }
}
