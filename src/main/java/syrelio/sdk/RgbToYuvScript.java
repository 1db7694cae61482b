/*
 * Wraps a compiled RenderScript script loaded from a raw resource, giving Java access to its
 * exported globals and its root kernel. Four Allocation slots (0 to 3) and three scalar slots (4
 * to 6) are written through setters, which push the value to the script and then cache it in a
 * Java field. The getters return those cached copies and never read the value back from the
 * script. The root kernel is launched over an input allocation only after its element type is
 * checked against 32-bit signed integers.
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

public class RgbToYuvScript extends ScriptC {
    /**
     * Looked up at runtime as a "raw" resource in the application's own package, so the compiled
     * script must ship under this name.
     */
    private static final String __rs_resource_name = "thermappsdk_rgb2yuv";
    //Constructor
    public  RgbToYuvScript(RenderScript rs ) {
        // Resolves resources and the resource id from the RenderScript context's application, then
        // delegates to the explicit constructor.
        this(rs,
                rs.getApplicationContext().getResources(),
                rs.getApplicationContext().getResources().getIdentifier(
                        __rs_resource_name, "raw",
                        rs.getApplicationContext().getPackageName() ) );
    }

    public  RgbToYuvScript(RenderScript rs , Resources resources, int id) {
        super(rs, resources, id );
        // Element handles are created once per instance; __I32 is what runRootWithOptions compares
        // the input element against.
        __I32 = Element.I32( rs );
        __I16 = Element.I16( rs );

    }
    
    private Element __I32;
    private Element __I16;
    /**
     * Cached packer reused by setScalarShort so that each call does not allocate a new 2-byte
     * buffer.
     */
    private FieldPacker __rs_fp_UNSIGNED_8;
    private FieldPacker __rs_fp_extra;
    /**
     * Slot indices identify the script's exported globals and must match its export order.
     */
    private final static int mExportVarIdx_inAllocation = 0;
    private Allocation mExportVar_inAllocation;

    /**
     * Binds the allocation to global slot 0, and passing null unbinds it; the Java reference is
     * stored first so the getter reflects the latest call.
     */
    public void setInAllocation(Allocation in) {
        mExportVar_inAllocation = in;
        if (in == null) {
            bindAllocation(null, mExportVarIdx_inAllocation );
        } else {
            bindAllocation(in, mExportVarIdx_inAllocation );
        }
    }

    public Allocation getInAllocation() {
        return mExportVar_inAllocation;
    }

    private final static int mExportVarIdx_outAllocation1 = 1;
    private Allocation mExportVar_outAllocation1;

    public void setOutAllocation1(Allocation in) {
        mExportVar_outAllocation1 = in;
        if (in == null) {
            bindAllocation(null, mExportVarIdx_outAllocation1 );
        } else {
            bindAllocation(in, mExportVarIdx_outAllocation1 );
        }
    }

    public Allocation getOutAllocation1() {
        return mExportVar_outAllocation1;
    }

    private final static int mExportVarIdx_outAllocation2 = 2;
    private Allocation mExportVar_outAllocation2;

    public void setOutAllocation2(Allocation in) {
        mExportVar_outAllocation2 = in;
        if (in == null) {
            bindAllocation(null, mExportVarIdx_outAllocation2 );
        } else {
            bindAllocation(in, mExportVarIdx_outAllocation2 );
        }
    }

    public Allocation getOutAllocation2() {
        return mExportVar_outAllocation2;
    }

    private final static int mExportVarIdx_outAllocation3 = 3;
    private Allocation mExportVar_outAllocation3;

    public void setOutAllocation3(Allocation in) {
        mExportVar_outAllocation3 = in;
        if (in == null) {
            bindAllocation(null, mExportVarIdx_outAllocation3 );
        } else {
            bindAllocation(in, mExportVarIdx_outAllocation3 );
        }
    }

    public Allocation getOutAllocation3() {
        return mExportVar_outAllocation3;
    }

    private final static int mExportVarIdx_scalarInt = 4;
    private int mExportVar_scalarInt;

    /**
     * Pushes the value to the script before caching it; synchronized with the other scalar setters
     * on this instance.
     */
    public synchronized void setScalarInt(int v) {
        setVar(mExportVarIdx_scalarInt, v);
        mExportVar_scalarInt = v;
    }

    public int getScalarInt() {
        return mExportVar_scalarInt;
    }

    /**
     * Field id for slot 4, for wiring this global into script groups.
     */
    public Script.FieldID getScalarIntFieldId() {
        return createFieldID(mExportVarIdx_scalarInt, null);
    }

    private final static int mExportVarIdx_scalarInt2 = 5;
    private int mExportVar_scalarInt2;

    public synchronized void setScalarInt2(int v) {
        setVar(mExportVarIdx_scalarInt2, v);
        mExportVar_scalarInt2 = v;
    }

    public int getScalarInt2() {
        return mExportVar_scalarInt2;
    }

    public Script.FieldID getScalarInt2FieldId() {
        return createFieldID(mExportVarIdx_scalarInt2, null);
    }

    private final static int mExportVarIdx_scalarShort = 6;
    private short mExportVar_scalarShort;

    /**
     * The reused packer must be reset before writing, because a second addI16 without reset would
     * run past its 2-byte capacity.
     */
    public synchronized void setScalarShort(short v) {
        FieldPacker fp_UNSIGNED_8 = __rs_fp_UNSIGNED_8;
        if (__rs_fp_UNSIGNED_8 != null) {
            __rs_fp_UNSIGNED_8.reset();
        } else {
            fp_UNSIGNED_8 = new FieldPacker(2);
            __rs_fp_UNSIGNED_8 = fp_UNSIGNED_8;
        }
        fp_UNSIGNED_8.addI16(v);
        // The 16-bit value is sent as packed bytes rather than through an int overload.
        setVar(mExportVarIdx_scalarShort, fp_UNSIGNED_8);
        mExportVar_scalarShort = v;
    }

    public short getScalarShort() {
        return mExportVar_scalarShort;
    }

    public Script.FieldID getScalarShortFieldId() {
        return createFieldID(mExportVarIdx_scalarShort, null);
    }

    private static final int mExportForEachIdx_root = 0;

    /**
     * Kernel id for forEach slot 0, the script's root kernel.
     */
    public Script.KernelID getRootKernelId() {
        return createKernelID(mExportForEachIdx_root, 1, null, null);
    }

    public void runRoot(Allocation ain) {
    runRootWithOptions(ain, null);
}

    /**
     * Rejects any input whose element is not compatible with I32 by throwing before launch; a null
     * options argument runs over the whole allocation.
     */
    public void runRootWithOptions(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        // Passes no output allocation and no user data, so only the input allocation is handed to
        // the kernel.
        forEach(mExportForEachIdx_root, ain, null, null, sc);
    }

}
