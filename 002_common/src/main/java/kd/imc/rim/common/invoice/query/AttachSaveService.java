/*
 * Deletes an attachment together with its relation rows, refusing when any relation ties it to a
 * bill.
 */
package kd.imc.rim.common.invoice.query;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 附件删除
 */
public class AttachSaveService {

    /**
     * 删除附件及其与发票的关系；已关联单据的附件不能删除
     */
    public static void deleteAttach(Long id) {
        QFilter relation = new QFilter("attach_id", "=", id);
        // A relation counts as tied to a bill only when expense_id is neither null nor empty.
        // Relations to invoices alone do not block the delete.
        if (QueryServiceHelper.exists("rim_attach_relation", new QFilter[]{relation, new QFilter("expense_id", "is not null", null),
                new QFilter("expense_id", "!=", "")})) {
            throw new KDBizException(ResManager.loadKDString("附件已关联单据，不能删除", "AttachSaveService_0", "imc-rim-common"));
        }
        // The relation rows are deleted first, then the attachment record itself.
        DeleteServiceHelper.delete("rim_attach_relation", relation.toArray());
        DeleteServiceHelper.delete("rim_attach", new QFilter("id", "=", id).toArray());
    }
}
