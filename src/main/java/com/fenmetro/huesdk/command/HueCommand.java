/*
 * Contract run by CommandQueue: executeOnBridge runs once per target, onCommandResult combines
 * results keyed by bridge serial, onResultProcessed consumes that result on the main thread.
 */
package com.fenmetro.huesdk.command;

import com.fenmetro.huesdk.data.bridge.BridgeData;

import java.util.List;
import java.util.Map;

public interface HueCommand<Result, ProcessResult> {

    List<BridgeData> getTargets();

    boolean onPreExecute();

    Result executeOnBridge(BridgeData bridge) throws Exception;

    ProcessResult onCommandResult(Map<String, Result> results);

    void onResultProcessed(ProcessResult result);

    boolean isStatusUpdateCommand();
}
