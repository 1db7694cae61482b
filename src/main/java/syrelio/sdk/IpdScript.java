/*
 * Java binding for the RenderScript compute script in the raw resource thermappsdk_ipd. Five
 * allocations are bound to pointer globals with bindAllocation. The lookup allocation and four int
 * parameters are pushed with setVar and cached for their getters. The root kernel runs over an I32
 * input allocation, and invokeWithParams calls invokable 0 with five packed ints.
 */
package syrelio.sdk;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class IpdScript extends ScriptC {
    private static final String RESOURCE_NAME = "thermappsdk_ipd";
    private Element allocationElement;
    private Element i32Element;
    private FieldPacker paramPacker;
    private FieldPacker reservedPacker;

    /**
     * Each slot number must equal the exported-variable index of its global in the compiled
     * script.
     */
    private static final int SLOT_INPUT = 0;
    private Allocation inputAllocation;
    private static final int SLOT_OUTPUT = 1;
    private Allocation outputAllocation;
    private static final int SLOT_LOOKUP = 2;
    private Allocation lookupAllocation;
    private static final int SLOT_BIAS = 3;
    private Allocation biasAllocation;
    private static final int SLOT_SCALE = 4;
    private Allocation scaleAllocation;
    private static final int SLOT_OFFSET = 5;
    private Allocation offsetAllocation;
    private static final int SLOT_WIDTH = 6;
    private int width;
    private static final int SLOT_HEIGHT = 7;
    private int height;
    private static final int SLOT_THRESHOLD = 8;
    private int threshold;
    private static final int SLOT_MODE = 9;
    private int mode;

    private static final int KERNEL_ROOT_INDEX = 0;
    /**
     * Index of the invokable function, counted separately from the kernel index.
     */
    private static final int INVOKE_INDEX = 0;

    public IpdScript(RenderScript renderScript, Resources resources, int rid) {
        super(renderScript, resources, rid);
        allocationElement = Element.ALLOCATION(renderScript);
        i32Element = Element.I32(renderScript);
    }

    /**
     * getIdentifier returns 0 when the app package has no raw resource with this name.
     */
    public IpdScript(RenderScript renderScript) {
        this(renderScript,
                renderScript.getApplicationContext().getResources(),
                renderScript.getApplicationContext().getResources().getIdentifier(
                        RESOURCE_NAME, "raw",
                        renderScript.getApplicationContext().getPackageName()));
    }

    /**
     * Caches the allocation for the getter and binds it to slot 0; null unbinds the slot.
     */
    public void setInputAllocation(Allocation inputAllocation) {
        this.inputAllocation = inputAllocation;
        if (inputAllocation == null) {
            bindAllocation(null, SLOT_INPUT);
        } else {
            bindAllocation(inputAllocation, SLOT_INPUT);
        }
    }

    public Allocation getInputAllocation() {
        return inputAllocation;
    }

    /**
     * Same pattern for slot 1.
     */
    public void setOutputAllocation(Allocation outputAllocation) {
        this.outputAllocation = outputAllocation;
        if (outputAllocation == null) {
            bindAllocation(null, SLOT_OUTPUT);
        } else {
            bindAllocation(outputAllocation, SLOT_OUTPUT);
        }
    }

    public Allocation getOutputAllocation() {
        return outputAllocation;
    }

    /**
     * Unlike the other allocations, this one is set with setVar as an allocation-handle global
     * rather than bound as a pointer, which is why it has a FieldID.
     */
    public synchronized void setLookupAllocation(Allocation lookupAllocation) {
        setVar(SLOT_LOOKUP, lookupAllocation);
        this.lookupAllocation = lookupAllocation;
    }

    public Allocation getLookupAllocation() {
        return lookupAllocation;
    }

    public Script.FieldID getLookupFieldID() {
        return createFieldID(SLOT_LOOKUP, null);
    }

    /**
     * Binds slot 3.
     */
    public void setBiasAllocation(Allocation biasAllocation) {
        this.biasAllocation = biasAllocation;
        if (biasAllocation == null) {
            bindAllocation(null, SLOT_BIAS);
        } else {
            bindAllocation(biasAllocation, SLOT_BIAS);
        }
    }

    public Allocation getBiasAllocation() {
        return biasAllocation;
    }

    /**
     * Binds slot 4.
     */
    public void setScaleAllocation(Allocation scaleAllocation) {
        this.scaleAllocation = scaleAllocation;
        if (scaleAllocation == null) {
            bindAllocation(null, SLOT_SCALE);
        } else {
            bindAllocation(scaleAllocation, SLOT_SCALE);
        }
    }

    public Allocation getScaleAllocation() {
        return scaleAllocation;
    }

    /**
     * Binds slot 5.
     */
    public void setOffsetAllocation(Allocation offsetAllocation) {
        this.offsetAllocation = offsetAllocation;
        if (offsetAllocation == null) {
            bindAllocation(null, SLOT_OFFSET);
        } else {
            bindAllocation(offsetAllocation, SLOT_OFFSET);
        }
    }

    public Allocation getOffsetAllocation() {
        return offsetAllocation;
    }

    /**
     * The push runs before the cache is written, and synchronized keeps both together; getWidth
     * returns the cached copy.
     */
    public synchronized void setWidth(int w) {
        setVar(SLOT_WIDTH, w);
        width = w;
    }

    public int getWidth() {
        return width;
    }

    public Script.FieldID getWidthFieldID() {
        return createFieldID(SLOT_WIDTH, null);
    }

    /**
     * Slot 7, same push-then-cache order.
     */
    public synchronized void setHeight(int h) {
        setVar(SLOT_HEIGHT, h);
        height = h;
    }

    public int getHeight() {
        return height;
    }

    public Script.FieldID getHeightFieldID() {
        return createFieldID(SLOT_HEIGHT, null);
    }

    /**
     * Slot 8.
     */
    public synchronized void setThreshold(int t) {
        setVar(SLOT_THRESHOLD, t);
        threshold = t;
    }

    public int getThreshold() {
        return threshold;
    }

    public Script.FieldID getThresholdFieldID() {
        return createFieldID(SLOT_THRESHOLD, null);
    }

    /**
     * Slot 9.
     */
    public synchronized void setMode(int m) {
        setVar(SLOT_MODE, m);
        mode = m;
    }

    public int getMode() {
        return mode;
    }

    public Script.FieldID getModeFieldID() {
        return createFieldID(SLOT_MODE, null);
    }

    /**
     * Signature argument 1 matches the input-only launch below.
     */
    public Script.KernelID getRootKernelID() {
        return createKernelID(KERNEL_ROOT_INDEX, 1, null, null);
    }

    public void runForEach(Allocation inputAllocation) {
        forEachWithOptions(inputAllocation, null);
    }

    public void forEachWithOptions(Allocation inputAllocation, Script.LaunchOptions optional) {
        // Inputs whose elements are not I32-compatible are rejected before the kernel runs.
        if (!inputAllocation.getType().getElement().isCompatible(i32Element)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(KERNEL_ROOT_INDEX, inputAllocation, null, null, optional);
    }

    /**
     * Packs the ints into 20 bytes in argument order, which must match the invokable's parameter
     * list. Example: (384, 288, 0, 1, 50) packs width first and threshold last. The cached width,
     * height and threshold fields are left unchanged.
     */
    public void invokeWithParams(int width, int height, int vOffset, int vScale, int threshold) {
        FieldPacker fieldPacker = new FieldPacker(5 * 4); // 5 ints
        fieldPacker.addI32(width);
        fieldPacker.addI32(height);
        fieldPacker.addI32(vOffset);
        fieldPacker.addI32(vScale);
        fieldPacker.addI32(threshold);
        invoke(INVOKE_INDEX, fieldPacker);
    }
}
