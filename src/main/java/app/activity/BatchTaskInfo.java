/*
 * Static registry of batch tasks. Each entry pairs a string id with a BatchTask class, a flag
 * bitmask and a label resource id. Callers filter the registry, look up an entry by id, and create
 * a task by reflection through a (Context, String, String) constructor that receives the id and
 * the resolved label. Flag bit 1 selects the entries kept by filterTasks(true), and bits 2 and 4
 * swap the label for fixed text with a JPEG suffix. checkBatchClass constructs the task classes
 * directly and calls three methods on each instance.
 */
package app.activity;

import android.content.Context;

import logging.Logger;
import app.stringkeys.ResourceUtils;

import java.lang.reflect.Constructor;
import java.util.Arrays;

public class BatchTaskInfo {
    /**
     * Array order is the order filterTasks returns. Lookup by name returns the first match. Of the
     * 21 entries, 15 have bit 1 set; Format, Rename, MetaData, MetaDataTime, Share and MultiTask
     * do not, so filterTasks(true) drops them. For example, MetaData has flags 2, and 2 & 1 is 0.
     */
    private static final BatchTaskInfo[] TASKS = new BatchTaskInfo[] {
            new BatchTaskInfo("Format", BitmapExportTask.class, (short)0, 0x62),
            new BatchTaskInfo("Rename", ColorTask.class, (short)0, 0xFE),
            new BatchTaskInfo("Color", ColorAdjustFilter.class, (short)1, 0x1DC),
            new BatchTaskInfo("Filter.Color.Curve", ColorCurveFilter.class, (short)1, 0x1E4),
            new BatchTaskInfo("Filter.Color.Level", ColorLevelPresetTool.class, (short)1, 0x1E5),
            new BatchTaskInfo("Filter.Effect", PresetPanel.class, (short)1, 0x1F2),
            new BatchTaskInfo("Filter.Effect2", DefaultStorageSetup.class, (short)1, 0x1F3),
            new BatchTaskInfo("Filter.Frame", ThemedEditorPage.class, (short)1, 0x1F4),
            new BatchTaskInfo("Filter.Correction", FilterPresetFragment.class, (short)1, 0x24E),
            new BatchTaskInfo("Denoise", DenoisePanel.class, (short)1, 0x258),
            new BatchTaskInfo("Object", ObjectEditor.class, (short)1, 0x267),
            new BatchTaskInfo("Rotation", RotateEffect.class, (short)1, 0x2C0),
            new BatchTaskInfo("Straighten", StraightenEffect.class, (short)1, 0x2C1),
            new BatchTaskInfo("Crop", ShapeTool.class, (short)1, 0x2B9),
            new BatchTaskInfo("Resize", ResizeOption.class, (short)1, 0x2C2),
            new BatchTaskInfo("Fit", FitResize.class, (short)1, 0x2C9),
            new BatchTaskInfo("Margin", MarginEffect.class, (short)1, 0x76),
            new BatchTaskInfo("MetaData", JpegImageLoader.class, (short)2, 0x5B),
            new BatchTaskInfo("MetaDataTime", JpegTimeShiftTask.class, (short)4, 0x1D5),
            new BatchTaskInfo("Share", null, (short)0, 0x4F),
            new BatchTaskInfo("MultiTask", MultiTask.class, (short)0, 0xFF)
    };

    /**
     * Id matched by createTaskByName and passed to the task constructor as its second argument.
     */
    private final String name;
    /**
     * null only for "Share", which makes createTask return null.
     */
    private final Class taskClass;
    /**
     * Bit 1 marks inclusion in the filtered list; bits 2 and 4 select the fixed labels in
     * getLabel.
     */
    private final short flags;
    private final int labelResId;

    public BatchTaskInfo(String name, Class taskClass, short flags, int labelResId) {
        this.name = name;
        this.taskClass = taskClass;
        this.flags = flags;
        this.labelResId = labelResId;
    }

    // When requested, only tasks with flag bit 1 set are returned
    public static BatchTaskInfo[] filterTasks(boolean skipPlaceholders) {
        BatchTaskInfo[] source = TASKS;
        // Sized for the whole registry and trimmed afterwards, so true yields an array of 15 and
        // false a copy of all 21.
        BatchTaskInfo[] temp = new BatchTaskInfo[source.length];
        int count = 0;
        for (BatchTaskInfo info : source) {
            if (!skipPlaceholders || (info.flags & 1) != 0) {
                // Stores at the current count, then advances it, keeping matches packed in
                // registry order.
                int index = count;
                count = index + 1;
                temp[index] = info;
            }
        }
        return Arrays.copyOfRange(temp, 0, count);
    }

    /**
     * Linear, case-sensitive search by id. Returns null for an unknown id, and also for "Share"
     * because it has no class.
     */
    public static BatchTask createTaskByName(Context context, String name) {
        for (BatchTaskInfo info : TASKS) {
            if (info.name.equals(name)) {
                return info.createTask(context);
            }
        }
        return null;
    }

    // Instantiates every task class and calls its basic methods once
    public static void checkBatchClass(Context context, String name, String option) {
        // Builds 20 instances, one per non-null class in the registry; "Share" has no class and is
        // absent.
        BatchTask[] tasks = new BatchTask[]{
                new BitmapExportTask(context, name, option),
                new ColorTask(context, name, option),
                new ColorAdjustFilter(context, name, option),
                new ColorCurveFilter(context, name, option),
                new ColorLevelPresetTool(context, name, option),
                new PresetPanel(context, name, option),
                new DefaultStorageSetup(context, name, option),
                new ThemedEditorPage(context, name, option),
                new FilterPresetFragment(context, name, option),
                new DenoisePanel(context, name, option),
                new ObjectEditor(context, name, option),
                new RotateEffect(context, name, option),
                new StraightenEffect(context, name, option),
                new ShapeTool(context, name, option),
                new ResizeOption(context, name, option),
                new FitResize(context, name, option),
                new MarginEffect(context, name, option),
                new JpegImageLoader(context, name, option),
                new JpegTimeShiftTask(context, name, option),
                new MultiTask(context, name, option)
        };
        for (int location = 0; location < tasks.length; location++) {
            tasks[location].getTaskName();
            tasks[location].getTag2();
            // processBitmap is called with null for its second and third arguments.
            tasks[location].processBitmap(context, null, null);
        }
    }

    public BatchTask createTask(Context context) {
        if (taskClass == null) {
            return null;
        }
        BatchTask task = null;
        try {
            // Any failure here, such as a missing constructor, an exception thrown by the
            // constructor or a failed cast, is caught as Throwable, logged, and turned into a null
            // result.
            Constructor constructor = taskClass.getDeclaredConstructor(Context.class, String.class, String.class);
            // The constructor receives the id and the localized label, in that order.
            task = (BatchTask) constructor.newInstance(context, name, getLabel(context));
        } catch (Throwable error) {
            Logger.error(error);
        }
        return task;
    }

    public String getName() {
        return name;
    }

    public String getLabel(Context context) {
        // Bit 2 is tested before bit 4, so an entry with both set gets the first form. For
        // example, MetaDataTime has flags 4 and gets "<label 0x1D5> (JPEG, <label 0x5B>)", which
        // ignores its own labelResId.
        if ((flags & 2) != 0) {
            return ResourceUtils.getString(context, 0x5B) + " (JPEG)";
        } else if ((flags & 4) != 0) {
            return ResourceUtils.getString(context, 0x1D5) + " (JPEG, " + ResourceUtils.getString(context, 0x5B) + ")";
        } else {
            return ResourceUtils.getString(context, labelResId);
        }
    }

    @Override
    public String toString() {
        // Debug text listing the id, class and flags.
        return "mId=" + name + ",mClass=" + taskClass + ",mFlags=" + flags;
    }
}
