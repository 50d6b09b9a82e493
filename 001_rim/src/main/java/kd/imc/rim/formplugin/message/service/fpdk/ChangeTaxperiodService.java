/*
 * Handles a request to change a tax period: it validates the request, gets the deduction service
 * for the tax number and organisation, and converts the service's JSON reply into an ApiResult.
 * Validation requires a taxPeriod string that DateUtils.matchyyyyMM accepts, and it also requires
 * status when the tax number's deduction type is "4".
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

public class ChangeTaxperiodService extends AbstractFpdkService {

    /**
     * The type is stored in the field inherited from AbstractFpdkService.
     */
    public ChangeTaxperiodService(String type) {
        this.type = type;
    }

    @Override
    public ApiResult getResult(JSONObject reqObject) {
        // Validation runs before the deduction service is looked up, so an invalid request fails
        // with a MsgException and the service is never called.
        checkParam(reqObject);
        String taxNo = reqObject.getString("taxNo");
        DeductService deductService = getDeductService(taxNo, reqObject.getLong("orgId"));
        JSONObject resultData = deductService.changeTaxperiod(reqObject);
        return RimApiHelper.convertApiResult(resultData);

    }

    private void checkParam(JSONObject reqObject) {
        String taxNo = reqObject.getString("taxNo");
        String taxPeriodStr = reqObject.getString("taxPeriod");
        if (StringUtils.isEmpty(taxPeriodStr)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("变更后的属期不允许为空", "ChangeTaxperiodService_7", "imc-rim-formplugin"));
        }
        if (!DateUtils.matchyyyyMM(taxPeriodStr)) {
            // The error message reports the rejected value and the expected pattern "yyyyMM".
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s", "ChangeTaxperiodService_6", "imc-rim-formplugin"), taxPeriodStr, "yyyyMM"));
        }

        String status = reqObject.getString("status");
        // The deduction type comes from the tax number, so the same request can need status for
        // one tax number and not for another.
        String dkType = DeductionConstant.getDkType(taxNo);
        // 抵扣类型为4时必须传入status，且只能为1或2
        if ("4".equals(dkType)) {
            if (StringUtils.isEmpty(status)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("status不允许为空", "ChangeTaxperiodService_8", "imc-rim-formplugin"));
            }
            // Checking the allowed values is left to the inherited checkValue, which gets the
            // field name for its message.
            checkValue(status, "status", new String[]{"1", "2"});
        }
    }
}
