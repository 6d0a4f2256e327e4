package app.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import app.core.CoreActivity;
import app.database.SettingsDatabase;
import app.storage.DeviceInfo;
import logging.Logger;

/**
 * Base for an effect panel. It holds the host activity, the active BatchTask, a result listener
 * and a memory budget. Results are passed to the listener, and activity results are passed on to
 * the active effect. The static helpers store effect and output settings as a preset named
 * HISTORY.
 */
public abstract class ToolPanel {
    private final CoreActivity host;
    private ResultListener listener;
    private BatchTask effect;
    private final long maxBytes;

    public interface ResultListener {
        void onResult(ArrayList arrayList);
    }

    public ToolPanel(CoreActivity coreActivity) {
        this.host = coreActivity;
        // The screen pixel count is computed in long to avoid int overflow and doubled before
        // going to the budget helper. The result is divided by 8 and capped at 30,000,000. A
        // 1080x2400 screen passes 5,184,000.
        long budgetAfter = CacheBudget.getBudgetAfter(coreActivity, ((long) DeviceInfo.getScreenWidthPx(coreActivity)) * ((long) DeviceInfo.getScreenHeightPx(coreActivity)) * 2) / 8;
        this.maxBytes = budgetAfter > 30000000L ? 30000000L : budgetAfter;
    }

    /**
     * Stores the output settings, then the effect's own values through onSettingReset, then saves
     * the entry as history.
     */
    public static void saveEffectState(BatchTask batchTask, OutputSettings outputSettings, String str, SettingsDatabase.PresetEntry presetEntry) {
        outputSettings.saveSettings(presetEntry);
        batchTask.onSettingReset(presetEntry);
        saveHistory(str, presetEntry);
    }

    public static void saveHistory(String str, SettingsDatabase.PresetEntry presetEntry) {
        String str2 = presetEntry.name;
        // An entry already named HISTORY is updated in place. Any other entry is renamed HISTORY
        // and inserted as a new preset, so the original is left as it was.
        if (str2 != null && str2.equals("HISTORY")) {
            SettingsDatabase.getInstance().updatePreset(presetEntry);
        } else {
            presetEntry.name = "HISTORY";
            SettingsDatabase.getInstance().insertPreset(str, presetEntry);
        }
    }

    public abstract View createView(int i);

    public abstract void onItemChanged(EffectResult effectResult);

    public abstract void onValueChanged(String str, boolean z);

    public abstract void setActive(boolean z);

    public final CoreActivity getHost() {
        return this.host;
    }

    public final Context getContext() {
        // The host activity serves as the context.
        return this.host;
    }

    protected final long getMaxBytes() {
        return this.maxBytes;
    }

    public final BatchTask getEffect() {
        return this.effect;
    }

    public final void setEffect(BatchTask batchTask) {
        this.effect = batchTask;
    }

    public final void setListener(ResultListener resultListener) {
        this.listener = resultListener;
    }

    /**
     * Ignored when no effect is set.
     */
    public final void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        BatchTask batchTask = this.effect;
        if (batchTask != null) {
            batchTask.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    public abstract void attachToView(View view);

    /**
     * Lets the effect reset its state, then detaches it. Repeated calls do nothing.
     */
    public void release() {
        BatchTask batchTask = this.effect;
        if (batchTask != null) {
            batchTask.onReset();
            this.effect = null;
        }
    }

    /**
     * Exceptions from the listener are logged and not rethrown. With no listener set, results are
     * dropped.
     */
    protected final void notifyListener(ArrayList arrayList) {
        ResultListener resultListener = this.listener;
        if (resultListener != null) {
            try {
                resultListener.onResult(arrayList);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
    }
}
