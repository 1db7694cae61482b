/*
 * Java binding for a RenderScript compute script loaded from the raw resource thermappsdk_ipn.
 * Each script global has a fixed slot number. Thirteen allocations are bound with bindAllocation.
 * Float, short and int parameters are pushed with setVar, and a Java-side copy of each is kept for
 * its getter. FieldID and KernelID accessors expose the globals and root kernel for ScriptGroup
 * wiring, and forEachWithOptions launches root kernel 0 over an I32 input allocation.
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

public class InterpolationScript extends ScriptC {
    private static final String RESOURCE_NAME = "thermappsdk_ipn";
    private Element floatElement;
    private Element shortElement;
    private FieldPacker paramPacker1;
    private FieldPacker shortPacker;
    private FieldPacker resultPacker;
    private Element intElement;

    /**
     * Each slot number must equal the exported-variable index of its global in the compiled
     * script; renumbering one makes the calls target a different global.
     */
    private static final int SLOT_INPUT = 0;
    private Allocation inputAllocation;
    private static final int SLOT_REFERENCE = 1;
    private Allocation referenceAllocation;
    private static final int SLOT_MASK = 2;
    private Allocation maskAllocation;
    private static final int SLOT_GAIN = 3;
    private Allocation gainAllocation;
    /**
     * Slot 4 holds the offset allocation; the scalar offset set by setOffset has its own slot,
     * SLOT_OFFSET_VALUE.
     */
    private static final int SLOT_OFFSET = 4;
    private Allocation offsetAllocation;
    private static final int SLOT_TEMP = 5;
    private Allocation tempAllocation;
    private static final int SLOT_RESULT = 6;
    private Allocation resultAllocation;
    private static final int SLOT_WEIGHT = 7;
    private Allocation weightAllocation;
    private static final int SLOT_HISTOGRAM = 8;
    private Allocation histogramAllocation;
    private static final int SLOT_LUT = 9;
    private Allocation lutAllocation;
    private static final int SLOT_COEF = 10;
    private Allocation coefAllocation;
    private static final int SLOT_EDGE = 11;
    private Allocation edgeAllocation;
    private static final int SLOT_AUX = 12;
    private Allocation auxAllocation;
    private static final int SLOT_ALPHA = 13;
    private float alpha;
    private static final int SLOT_BETA = 14;
    private float beta;
    private static final int SLOT_GAMMA = 15;
    private float gamma;
    private static final int SLOT_SIGMA = 16;
    private float sigma;
    private static final int SLOT_SCALE = 17;
    private float scale;
    private static final int SLOT_OFFSET_VALUE = 18;
    private float offset;
    private static final int SLOT_MIN_VALUE = 19;
    private float minValue;
    private static final int SLOT_MAX_VALUE = 20;
    private float maxValue;
    private static final int SLOT_THRESHOLD = 21;
    private float threshold;
    private static final int SLOT_RATIO = 22;
    private float ratio;
    private static final int SLOT_ROW_STRIDE = 23;
    private short rowStride;
    private static final int SLOT_COL_STRIDE = 24;
    private short colStride;
    private static final int SLOT_FLAGS = 25;
    private short flags;
    private static final int SLOT_MODE = 26;
    private int mode;

    /**
     * Used both for launching and for the KernelID, so both refer to the same kernel.
     */
    private static final int KERNEL_ROOT_INDEX = 0;

    /**
     * Elements are created once for launch type checks; mode is set only on the Java side with no
     * setVar, so getMode reports 0 until setMode runs.
     */
    public InterpolationScript(RenderScript renderScript, Resources resources, int rid) {
        super(renderScript, resources, rid);
        floatElement = Element.F32(renderScript);
        shortElement = Element.I16(renderScript);
        mode = 0;
        intElement = Element.I32(renderScript);
    }

    /**
     * Finds the compiled script by name among the app's raw resources; getIdentifier returns 0
     * when no such resource exists.
     */
    public InterpolationScript(RenderScript renderScript) {
        this(renderScript,
                renderScript.getApplicationContext().getResources(),
                renderScript.getApplicationContext().getResources().getIdentifier(
                        RESOURCE_NAME, "raw",
                        renderScript.getApplicationContext().getPackageName()));
    }

    /**
     * Caches the allocation for getInputAllocation and binds it to slot 0 for the script's pointer
     * global; null unbinds the slot.
     */
    public void setInputAllocation(Allocation inputAllocation) {
        this.inputAllocation = inputAllocation;
        if (inputAllocation == null) {
            bindAllocation(null, SLOT_INPUT);
        } else {
            bindAllocation(inputAllocation, SLOT_INPUT);
        }
    }

    /**
     * Returns the cached reference; nothing is read back from the script.
     */
    public Allocation getInputAllocation() {
        return inputAllocation;
    }

    /**
     * Same bind-and-cache pattern, for slot 1.
     */
    public void setReferenceAllocation(Allocation referenceAllocation) {
        this.referenceAllocation = referenceAllocation;
        if (referenceAllocation == null) {
            bindAllocation(null, SLOT_REFERENCE);
        } else {
            bindAllocation(referenceAllocation, SLOT_REFERENCE);
        }
    }

    public Allocation getReferenceAllocation() {
        return referenceAllocation;
    }

    /**
     * Binds slot 2; the getter returns whatever was last passed here, including null.
     */
    public void setMaskAllocation(Allocation maskAllocation) {
        this.maskAllocation = maskAllocation;
        if (maskAllocation == null) {
            bindAllocation(null, SLOT_MASK);
        } else {
            bindAllocation(maskAllocation, SLOT_MASK);
        }
    }

    public Allocation getMaskAllocation() {
        return maskAllocation;
    }

    /**
     * Binds slot 3.
     */
    public void setGainAllocation(Allocation gainAllocation) {
        this.gainAllocation = gainAllocation;
        if (gainAllocation == null) {
            bindAllocation(null, SLOT_GAIN);
        } else {
            bindAllocation(gainAllocation, SLOT_GAIN);
        }
    }

    public Allocation getGainAllocation() {
        return gainAllocation;
    }

    /**
     * Binds slot 4, the allocation form of offset, not the float parameter.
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
     * Binds slot 5.
     */
    public void setTempAllocation(Allocation tempAllocation) {
        this.tempAllocation = tempAllocation;
        if (tempAllocation == null) {
            bindAllocation(null, SLOT_TEMP);
        } else {
            bindAllocation(tempAllocation, SLOT_TEMP);
        }
    }

    public Allocation getTempAllocation() {
        return tempAllocation;
    }

    /**
     * Binds slot 6.
     */
    public void setResultAllocation(Allocation resultAllocation) {
        this.resultAllocation = resultAllocation;
        if (resultAllocation == null) {
            bindAllocation(null, SLOT_RESULT);
        } else {
            bindAllocation(resultAllocation, SLOT_RESULT);
        }
    }

    public Allocation getResultAllocation() {
        return resultAllocation;
    }

    /**
     * Binds slot 7.
     */
    public void setWeightAllocation(Allocation weightAllocation) {
        this.weightAllocation = weightAllocation;
        if (weightAllocation == null) {
            bindAllocation(null, SLOT_WEIGHT);
        } else {
            bindAllocation(weightAllocation, SLOT_WEIGHT);
        }
    }

    public Allocation getWeightAllocation() {
        return weightAllocation;
    }

    /**
     * Binds slot 8.
     */
    public void setHistogramAllocation(Allocation histogramAllocation) {
        this.histogramAllocation = histogramAllocation;
        if (histogramAllocation == null) {
            bindAllocation(null, SLOT_HISTOGRAM);
        } else {
            bindAllocation(histogramAllocation, SLOT_HISTOGRAM);
        }
    }

    public Allocation getHistogramAllocation() {
        return histogramAllocation;
    }

    /**
     * Binds slot 9.
     */
    public void setLutAllocation(Allocation lutAllocation) {
        this.lutAllocation = lutAllocation;
        if (lutAllocation == null) {
            bindAllocation(null, SLOT_LUT);
        } else {
            bindAllocation(lutAllocation, SLOT_LUT);
        }
    }

    public Allocation getLutAllocation() {
        return lutAllocation;
    }

    /**
     * Binds slot 10.
     */
    public void setCoefAllocation(Allocation coefAllocation) {
        this.coefAllocation = coefAllocation;
        if (coefAllocation == null) {
            bindAllocation(null, SLOT_COEF);
        } else {
            bindAllocation(coefAllocation, SLOT_COEF);
        }
    }

    public Allocation getCoefAllocation() {
        return coefAllocation;
    }

    /**
     * Binds slot 11.
     */
    public void setEdgeAllocation(Allocation edgeAllocation) {
        this.edgeAllocation = edgeAllocation;
        if (edgeAllocation == null) {
            bindAllocation(null, SLOT_EDGE);
        } else {
            bindAllocation(edgeAllocation, SLOT_EDGE);
        }
    }

    public Allocation getEdgeAllocation() {
        return edgeAllocation;
    }

    /**
     * Binds slot 12, the last allocation slot; slots from 13 on are scalars.
     */
    public void setAuxAllocation(Allocation auxAllocation) {
        this.auxAllocation = auxAllocation;
        if (auxAllocation == null) {
            bindAllocation(null, SLOT_AUX);
        } else {
            bindAllocation(auxAllocation, SLOT_AUX);
        }
    }

    public Allocation getAuxAllocation() {
        return auxAllocation;
    }

    /**
     * setVar runs before the cache is written, so if the push throws, getAlpha keeps the old
     * value; synchronized keeps the push and cache update together across threads.
     */
    public synchronized void setAlpha(float newAlpha) {
        setVar(SLOT_ALPHA, newAlpha);
        alpha = newAlpha;
    }

    /**
     * Returns the last value set from Java and never reads the script.
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * FieldID for slot 13, used when connecting this global inside a ScriptGroup.
     */
    public Script.FieldID getAlphaFieldID() {
        return createFieldID(SLOT_ALPHA, null);
    }

    /**
     * Same push-then-cache order, slot 14.
     */
    public synchronized void setBeta(float newBeta) {
        setVar(SLOT_BETA, newBeta);
        beta = newBeta;
    }

    public float getBeta() {
        return beta;
    }

    public Script.FieldID getBetaFieldID() {
        return createFieldID(SLOT_BETA, null);
    }

    /**
     * Slot 15.
     */
    public synchronized void setGamma(float newGamma) {
        setVar(SLOT_GAMMA, newGamma);
        gamma = newGamma;
    }

    public float getGamma() {
        return gamma;
    }

    public Script.FieldID getGammaFieldID() {
        return createFieldID(SLOT_GAMMA, null);
    }

    /**
     * Slot 16.
     */
    public synchronized void setSigma(float newSigma) {
        setVar(SLOT_SIGMA, newSigma);
        sigma = newSigma;
    }

    public float getSigma() {
        return sigma;
    }

    public Script.FieldID getSigmaFieldID() {
        return createFieldID(SLOT_SIGMA, null);
    }

    /**
     * Slot 17.
     */
    public synchronized void setScale(float newScale) {
        setVar(SLOT_SCALE, newScale);
        scale = newScale;
    }

    public float getScale() {
        return scale;
    }

    public Script.FieldID getScaleFieldID() {
        return createFieldID(SLOT_SCALE, null);
    }

    /**
     * Pushes to slot 18, not to the offset allocation in slot 4.
     */
    public synchronized void setOffset(float newOffset) {
        setVar(SLOT_OFFSET_VALUE, newOffset);
        offset = newOffset;
    }

    public float getOffset() {
        return offset;
    }

    public Script.FieldID getOffsetFieldID() {
        return createFieldID(SLOT_OFFSET_VALUE, null);
    }

    /**
     * Slot 19.
     */
    public synchronized void setMinValue(float newMinValue) {
        setVar(SLOT_MIN_VALUE, newMinValue);
        minValue = newMinValue;
    }

    public float getMinValue() {
        return minValue;
    }

    public Script.FieldID getMinValueFieldID() {
        return createFieldID(SLOT_MIN_VALUE, null);
    }

    /**
     * Slot 20; nothing here checks it against minValue.
     */
    public synchronized void setMaxValue(float newMaxValue) {
        setVar(SLOT_MAX_VALUE, newMaxValue);
        maxValue = newMaxValue;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public Script.FieldID getMaxValueFieldID() {
        return createFieldID(SLOT_MAX_VALUE, null);
    }

    /**
     * Slot 21.
     */
    public synchronized void setThreshold(float newThreshold) {
        setVar(SLOT_THRESHOLD, newThreshold);
        threshold = newThreshold;
    }

    public float getThreshold() {
        return threshold;
    }

    public Script.FieldID getThresholdFieldID() {
        return createFieldID(SLOT_THRESHOLD, null);
    }

    /**
     * Slot 22.
     */
    public synchronized void setRatio(float newRatio) {
        setVar(SLOT_RATIO, newRatio);
        ratio = newRatio;
    }

    public float getRatio() {
        return ratio;
    }

    public Script.FieldID getRatioFieldID() {
        return createFieldID(SLOT_RATIO, null);
    }

    /**
     * The three short setters share one two-byte FieldPacker and reset it before reuse;
     * synchronized stops two of them from packing into it at once. Example: setRowStride((short)
     * 640) packs the two bytes of 640 and pushes them to slot 23.
     */
    public synchronized void setRowStride(short newRowStride) {
        if (shortPacker != null) {
            shortPacker.reset();
        } else {
            // Created on first use by whichever short setter runs first.
            shortPacker = new FieldPacker(2);
        }

        shortPacker.addI16(newRowStride);
        setVar(SLOT_ROW_STRIDE, shortPacker);
        rowStride = newRowStride;
    }

    public short getRowStride() {
        return rowStride;
    }

    public Script.FieldID getRowStrideFieldID() {
        return createFieldID(SLOT_ROW_STRIDE, null);
    }

    /**
     * Reuses the packer that setRowStride or setFlags may already have created.
     */
    public synchronized void setColStride(short newColStride) {
        if (shortPacker != null) {
            shortPacker.reset();
        } else {
            shortPacker = new FieldPacker(2);
        }

        shortPacker.addI16(newColStride);
        setVar(SLOT_COL_STRIDE, shortPacker);
        colStride = newColStride;
    }

    public short getColStride() {
        return colStride;
    }

    public Script.FieldID getColStrideFieldID() {
        return createFieldID(SLOT_COL_STRIDE, null);
    }

    /**
     * Same shared-packer path, slot 25.
     */
    public synchronized void setFlags(short newFlags) {
        if (shortPacker != null) {
            shortPacker.reset();
        } else {
            shortPacker = new FieldPacker(2);
        }

        shortPacker.addI16(newFlags);
        setVar(SLOT_FLAGS, shortPacker);
        flags = newFlags;
    }

    public short getFlags() {
        return flags;
    }

    public Script.FieldID getFlagsFieldID() {
        return createFieldID(SLOT_FLAGS, null);
    }

    /**
     * An int goes straight to setVar with no packer.
     */
    public synchronized void setMode(int newMode) {
        setVar(SLOT_MODE, newMode);
        mode = newMode;
    }

    public int getMode() {
        return mode;
    }

    public Script.FieldID getModeFieldID() {
        return createFieldID(SLOT_MODE, null);
    }

    /**
     * KernelID for root kernel 0; the signature argument 1 matches the input-only launch in
     * forEachWithOptions.
     */
    public Script.KernelID getRootKernelID() {
        return createKernelID(KERNEL_ROOT_INDEX, 1, null, null);
    }

    /**
     * Null launch options make the kernel cover the whole input.
     */
    public void runForEach(Allocation inputAllocation) {
        forEachWithOptions(inputAllocation, null);
    }

    public void forEachWithOptions(Allocation inputAllocation, Script.LaunchOptions optional) {
        // Example: an input of F32 or U8 elements fails this check and throws RSRuntimeException
        // before any launch.
        if (!inputAllocation.getType().getElement().isCompatible(intElement)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        // No output allocation and no user data are passed.
        forEach(KERNEL_ROOT_INDEX, inputAllocation, null, null, optional);
    }
}
