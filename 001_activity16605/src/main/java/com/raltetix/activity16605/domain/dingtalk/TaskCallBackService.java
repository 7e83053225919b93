/*
 * Posts a JSON body with isSuccess and runtimeTaskId to the caller-supplied URL and ignores the
 * response.
 */
package com.raltetix.activity16605.domain.dingtalk;

import com.alibaba.fastjson.JSONObject;
import com.raltetix.ctbj.common.util.RestTemplateUtils;

import java.util.HashMap;

import org.springframework.stereotype.Service;

@Service
public class TaskCallBackService {

    public void callBack(String runtimeTaskId, String callBackUrl, final Boolean success) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("isSuccess", success);
        params.put("runtimeTaskId", runtimeTaskId);
        RestTemplateUtils.postJsonData(callBackUrl, JSONObject.toJSONString(params));
    }
}
