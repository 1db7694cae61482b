package syrelio.sdk;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The interface between the device and the SDK manager for Android platforms. The SDK provides the API to perform
 * connection to the device and run video.
 */
public class SyreLioAPI implements DeviceIF_Callback {

	/**
	 * The main app folder
	 */
	final static String appDir = Environment.getExternalStorageDirectory().getPath() + "/SyreLio";
	/**
	 * The folder that contains the deviceData
	 */
	private static String dataDir = appDir + "/No/NUC";
	/**
	 * The size of the byte frame buffer
	 */
	private final static int BUFFER_SIZE = 65536;
	/**
	 * Temperature offset used when clamping the frame
	 */
	private final static int MIN_TEMP_OFFSET = -5000;
	/**
	 * Temperature frame limit
	 */
	private final static int MAX_TEMP_FRAME_LIMIT = 100;
	/**
	 * Gradient LUT size
	 */
	private final static int LUT_SIZE = 256;
	/**
	 * The width of the raw frame
	 */
	private final static int WIDTH = 384;
	/**
	 * The height of the raw frame
	 */
	private final static int HEIGHT = 288;

	/**
	 * The scale passed to the native frame conversion; set by SetMode.
	 */
	private float scale = 0.05f;

	/**
	 * The minimum temperature level to be used
	 */
	private int minValue = Short.MIN_VALUE;

	/**
	 * The maximum temperature level to be used
	 */
	private int maxValue = Short.MAX_VALUE + 1;

	/**
	 * The byte frame produced by the native conversion, copied to frameAlloc.
	 */
	private byte[] frameBytes = new byte[BUFFER_SIZE];

	/**
	 * The gradient palette for the display
	 */
	private int[] paletteBa = new int[LUT_SIZE];

	/**
	 * Just an alternative gradient palette
	 */
	private int[] paletteBa2 = new int[LUT_SIZE];

	/**
	 * The device's serial number
	 */
	private int serialNumber = 0xdeadbeef;

	/**
	 * The firmware number
	 */
	private int firmwareNumber;

	/**
	 * The hardware version number
	 */
	private int hardwareNumber;

	/**
	 * The app's context
	 */
	private Context context;

	/**
	 * The BPR Session
	 */
	private ThermalFrameStore bprSession;

	/**
	 * Our renderscript
	 */
	private RenderScript myRS;

	/**
	 * The main script that runs the frame computation
	 */
	private ScriptProcessor computeScript;

	/**
	 * The secondary script that converts 256-color indices into colors, using the current gradient palette.
	 */
	private ScriptBlend colorScript;

	/**
	 * The object used for synchronizing threads when reading serial number, firmware version and hardware version.
	 */
	private Object lock = new Object();

	/**
	 * Indicates whether we received the Device Data.
	 */
	private boolean dataReady = false;

	/**
	 * Indicates whether we have started the video
	 */
	private boolean vidRunning = false;

	/**
	 * The weights file names for the shading correction algorithm
	 */
	private String[] weightsFiles = new String[] { "7.bin", "5.bin", "6.bin", "2.bin", "3.bin", "4.bin", "8.bin",
			"9.bin", "10.bin", "1.bin" };

	/**
	 * The allocation of the current raw frame
	 */
	private Allocation rawAlloc;

	/**
	 * The 32-bit allocation filled by the compute script, copied to outBuffer.
	 */
	private Allocation indexAlloc;

	/**
	 * The short frame from the native conversion, passed to the color script.
	 */
	private Allocation outAlloc;

	/**
	 * The allocation that stores the output of the blend script. This allocation is copied to the bitmap stored in the
	 * allocation of Bitmap class.
	 */
	private Allocation bitmapAlloc;

	/**
	 * The automatically generated indices of the frame, stored in 32-bit format.
	 */
	private Allocation pixelIndexAlloc;

	/**
	 * The weight allocation for the shading correction algorithm
	 */
	private Allocation weightAlloc2, weightAlloc1, weightAlloc0, weightAlloc3, weightAlloc4, weightAlloc5,
			weightAlloc6, weightAlloc7, weightAlloc8;

	/**
	 * The byte frame for the color script.
	 */
	private Allocation frameAlloc;

	/**
	 * The allocation for the gradient palette
	 */
	private Allocation paletteAlloc;

	/**
	 * The results of the processing script are stored here, in order not to allocate new buffer each raw.
	 */
	private int[] outBuffer = new int[WIDTH * HEIGHT];

	/**
	 * The short frame produced by the native conversion.
	 */
	private short[] outShorts = new short[WIDTH * HEIGHT];

	/**
	 * The clamped temperature frame passed to the native conversion.
	 */
	private short[] clampedShorts = new short[WIDTH * HEIGHT];

	/**
	 * The indices of the zero weights
	 */
	private int[] nullIndices;

	/**
	 * The center index for the filter
	 */
	private int centerIndex = 0;

	/**
	 * Front and back video bitmaps
	 */
	private Bitmap outFrontBmp, outBackBmp;

	/**
	 * The device registers
	 */
	private Registers regs = new Registers();

	/**
	 * The object that handles the USB connection
	 */
	private DeviceIF devIf;

	/**
	 * The array that holds the active configuration values on data processing
	 */
	private short[] configShorts = new short[regs.values[regs.sizeIndex()] / 2];

	/**
	 * The byte buffer for the config values
	 */
	private byte[] configBytes = new byte[regs.values[regs.sizeIndex()]];

	/**
	 * The application's asset manager
	 */
	private AssetManager mgr;

	/**
	 * The interface to the user
	 */
	private SyreLioAPI_Callback cb;

	/**
	 * Sets the SDK mode for computation via an integer
	 * @param mode The desired mode of the video (0 or 1).
	 * @param colors The palette to use, or null for the default palette of the mode.
	 * @return Whether it was able to set the mode
	 * @throws Exception if the mode is not supported
	 */
	public boolean SetMode(int mode, int[] colors) throws Exception {
		switch (mode) {
			case 0:
				if (colors == null)
					colors = paletteBa;
				scale = 0.05f;
				break;
			case 1:
				if (colors == null)
					colors = paletteBa2;
				// Mode 1 passes a scale of 0 to the native conversion.
				scale = 0.0f;
				break;
			default:
				throw new Exception("Unsupported video mode");
		}
		// colors must hold at least 256 entries, one per palette index.
		paletteAlloc.copyFrom(Bitmap.createBitmap(colors, LUT_SIZE, 1, Bitmap.Config.ARGB_8888));
		return true;
	}

	public int GetWidth() {
		return WIDTH;
	}

	public int GetHeight() {
		return HEIGHT;
	}

	/**
	 * Runs the native filter over the raw frame.
	 */
	private short callFilter(byte[] buffer, int len, int wid, int hei, short gform) {
		return Func1(buffer, len, wid, hei, gform);
	}

	/**
	 * Implementation is located in the native library
	 */
	private native short Func1(byte[] buffer, int len, int wid, int hei, short gform);

	/**
	 * Runs the native kernel over the 32-bit frame.
	 */
	private int RunfkernelF(int[] array1, int[] array2, int len, int wid, int hei, int div, int center) {
		return Func2(array1, array2, len, wid, hei, div, center);
	}

	/**
	 * Implementation is located in the native library
	 */
	private native int Func2(int[] array1, int[] array2, int len, int wid, int hei, int div, int center);

	/**
	 * Runs the native conversion of the short frame into the byte frame.
	 */
	private int RunfkernelS(short[] array1, short[] array2, byte[] array3, int wid, int hei, int len,
			float scale, int min, int max) {
		return Func3(array1, array2, array3, wid, hei, len, scale, min, max);
	}

	/**
	 * Implementation is located in the native library
	 */
	private native int Func3(short[] array1, short[] array2, byte[] array3, int wid, int hei, int len, float scale,
			int min, int max);

	/**
	 * Fills the array with indices in the native library.
	 */
	private void RunFillIndices(int[] array) {
		Func4(array);
	}

	/**
	 * Implementation is located in the native library
	 */
	private native void Func4(int[] array);

	private float readUGain() {
		return Func5();
	}

	private native float Func5();

	/**
	 * Notifies that a new frame was processed and is ready to be displayed.
	 */
	private void imageCallback() {
		cb.OnFrameGetSyreLioBMP(outFrontBmp, outBuffer);
	}

	/**
	 * Sends the temperature frame to the parent.
	 */
	private void temperatureCallback(int[] temps, int wid, int hei) {
		MeasurementData data = new MeasurementData();
		int iMin = 0, iMax = 0;
		long sum = 0;
		for (int i = 0; i < wid * hei; ++i) {
			sum += temps[i];
			if (temps[i] < temps[iMin])
				iMin = i;
			if (temps[i] > temps[iMax])
				iMax = i;
		}
		data.fMin = temps[iMin];
		data.fMax = temps[iMax];
		data.fAvg = (float) sum / (wid * hei);
		data.setMinPoint(iMin % wid, iMin / wid);
		data.setMaxPoint(iMax % wid, iMax / wid);
		cb.OnFrameGetSyreLioTemperatures(temps, wid, hei, data);
	}

	/**
	 * Shifts the temperatures down and clamps them to the short range.
	 */
	private short[] clampFrame(int[] temps) {
		int mx = Short.MAX_VALUE;
		for (int i = 0; i < WIDTH * HEIGHT; ++i) {
			// Each temperature is shifted down by 32767-5000=27767, so 30000 becomes 2233. Values
			// are clamped to the short range, -32768 to 32767.
			int val = temps[i] - (mx + MIN_TEMP_OFFSET);
			clampedShorts[i] = (short) ((val > mx) ? mx : Math.max(val, Short.MIN_VALUE));
		}
		return clampedShorts;

	}

	/**
	 * Packs the configuration values into the configBytes array,
	 * and sends the values to the device.
	 */
	private void packCoefficients() {
		int len = regs.values[regs.sizeIndex()] / 2;
		packShorts(regs.values, configBytes, len);
		devIf.SetConfiguration(configBytes);
	}

	/**
	 * Packs short integers to bytes. Assumes that both arrays are of the correct size.
	 */
	private void packShorts(short[] shorts, byte[] bytes, int wlen) {
		// If either array is null or too small, the method returns without writing anything.
		if (null == bytes || null == shorts || wlen * 2 > bytes.length || wlen > shorts.length)
			return;
		int count = wlen;
		int shortIndex = 0;
		int byteIndex = 0;
		while (count-- > 0) {
			short val = shorts[shortIndex++];
			// Shorts are written little endian, so 0x1234 becomes bytes[0]=0x34 and bytes[1]=0x12.
			bytes[byteIndex + 1] = (byte) ((val >> 8) & 0xFF);
			bytes[byteIndex + 0] = (byte) ((val >> 0) & 0xFF);
			byteIndex += 2;
		}
	}

	/**
	 * Unpacks an array of bytes into short integers, assuming the shorts are sent to us
	 * in little endian format. Assumes that both arrays are of the correct size.
	 */
	private void unpackShorts(byte[] bytes, short[] shorts, int wlen) {
		if (null == bytes || null == shorts || wlen * 2 > bytes.length || wlen > shorts.length)
			return;
		int count = wlen;
		int shortIndex = 0;
		int byteIndex = 0;
		while (count-- > 0) {
			// This is the inverse of packShorts: bytes 0x34,0x12 give 0x1234. The result is
			// sign-extended through the short cast.
			shorts[shortIndex++] = (short) (((bytes[byteIndex + 1] & 0xFF) << 8) | (((bytes[byteIndex + 0] & 0xFF) << 0)));
			byteIndex += 2;
		}
	}

	/**
	 * Receives the raw frame from the camera, processes the image and notifies the parent.
	 */
	private void processFrame(byte[] bytes) {
		// The scale is captured once, so a SetMode call during processing does not change this
		// frame.
		float ugain = scale;
		if (null == bytes)
			return;

		// The size register holds the length in bytes. Halving it gives the count of shorts.
		short rawLength = regs.values[regs.sizeIndex()];

		unpackShorts(bytes, configShorts, rawLength / 2);

		// recompute the gain correction

		regs.values[18] = callFilter(bytes, rawLength / 2, WIDTH, HEIGHT, regs.values[18]);

		packCoefficients();

		rawAlloc.copyFrom(bytes);

		/*
		 * Set the script coefficients from the configuration values.
		 */

		computeScript.setMinimum(configShorts[15]);
		computeScript.setMaximum(configShorts[18]);
		// The squares are computed in int before they are passed. The largest one, (-32768)^2 =
		// 2^30, still fits.
		computeScript.setMinimumSquared(configShorts[15] * configShorts[15]);
		computeScript.setMaximumSquared(configShorts[18] * configShorts[18]);

		computeScript.runKernel(pixelIndexAlloc);

		indexAlloc.copyTo(outBuffer);

		// The value of the centre pixel, not its index, is passed to the native kernel.
		RunfkernelF(outBuffer, nullIndices, nullIndices.length, WIDTH, HEIGHT, BUFFER_SIZE, outBuffer[centerIndex]);

		// The parent receives outBuffer itself. Its contents are overwritten on the next frame.
		temperatureCallback(outBuffer, WIDTH, HEIGHT);

		RunfkernelS(outShorts, clampFrame(outBuffer), frameBytes, WIDTH, HEIGHT, BUFFER_SIZE, ugain, minValue,
				maxValue);

		outAlloc.copyFrom(outShorts);
		frameAlloc.copyFrom(frameBytes);
		colorScript.setLevel(1 << 15);
		colorScript.runKernel(pixelIndexAlloc);
		// The new image is drawn into the back bitmap and then the two are swapped. The bitmap
		// handed to the callback is written again two frames later.
		bitmapAlloc.copyTo(outBackBmp);
		Bitmap t = outBackBmp;
		outBackBmp = outFrontBmp;
		outFrontBmp = t;
		imageCallback();
	}

	private void prepareRenderScript() throws Exception {

		/*
		 * Create allocations
		 */

		final int FRAME_SIZE = WIDTH * HEIGHT;

		int[] pixels = new int[FRAME_SIZE];

		/*
		 * Initialize the pixel indices
		 */

		for (int i = 0; i < FRAME_SIZE; ++i)
			pixels[i] = i;

		// Each element holds its own index, from 0 to WIDTH*HEIGHT-1.
		pixelIndexAlloc = Allocation.createSized(myRS, Element.I32(myRS), FRAME_SIZE, Allocation.USAGE_SCRIPT);

		pixelIndexAlloc.copyFrom(pixels);

		// raw frame size in bytes
		rawAlloc = Allocation.createSized(myRS, Element.U8(myRS), devIf.cBULK_SIZE, Allocation.USAGE_SCRIPT);

		indexAlloc = Allocation.createSized(myRS, Element.I32(myRS), FRAME_SIZE, Allocation.USAGE_SCRIPT);

		computeScript.setIndexAllocation(indexAlloc);

		computeScript.setRawAllocation(rawAlloc);

		loadWeights();

		// Frames are ignored until StartVideo sets this again.
		dataReady = false;

		/*
		 * Fill scripts with the relevant values
		 */

		computeScript.setHeaderLength(regs.values[regs.sizeIndex()] / 2);

		outFrontBmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		outBackBmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);

		bitmapAlloc = Allocation.createFromBitmap(myRS, outFrontBmp, Allocation.MipmapControl.MIPMAP_NONE,
				Allocation.USAGE_SCRIPT);

		colorScript.setBitmap(bitmapAlloc);

		paletteAlloc = Allocation.createFromBitmap(
				myRS,
				Bitmap.createBitmap(paletteBa, LUT_SIZE, 1, Bitmap.Config.ARGB_8888),
				Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

		colorScript.setPalette(paletteAlloc);

		// This must run after paletteAlloc exists, because SetMode copies into it.
		SetMode(0, null);

		outAlloc = Allocation.createSized(myRS, Element.I16(myRS), FRAME_SIZE, Allocation.USAGE_SCRIPT);

		colorScript.setOutput(outAlloc);

		frameAlloc = Allocation.createSized(myRS, Element.U8(myRS), BUFFER_SIZE, Allocation.USAGE_SCRIPT);

		colorScript.setFrame(frameAlloc);

	}

	private int findCenterIndex(float[] mem, int stride, int rows) {

		// The search checks, for each i, position i, the start of row i, and the diagonal cell
		// (i,i), and returns the first cell holding exactly 1.0. With HEIGHT as the bound, the
		// largest index is 287*384+287, which stays inside the frame. If no cell holds 1.0 the
		// result is 0.
		for (int i = 0; i < rows; ++i) {
			if (1.0f == mem[i])
				return i;
			else if (1.0f == mem[i * stride])
				return i * stride;
			else if (1.0f == mem[i * stride + i])
				return i * stride + i;
		}
		return 0;
	}

	private void loadWeights() {

		computeScript.setWeight0(weightAlloc0 = createWeightsAllocation(0));

		computeScript.setWeight1(weightAlloc1 = createWeightsAllocation(1));

		computeScript.setWeight2(weightAlloc2 = createWeightsAllocation(2));

		computeScript.setWeight3(weightAlloc3 = createWeightsAllocation(3));

		computeScript.setWeight4(weightAlloc4 = createWeightsAllocation(4));

		computeScript.setWeight5(weightAlloc5 = createWeightsAllocation(5));

		computeScript.setWeight6(weightAlloc6 = createWeightsAllocation(6));

		computeScript.setWeight7(weightAlloc7 = createWeightsAllocation(7));

		computeScript.setWeight8(weightAlloc8 = createWeightsAllocation(8));

		// Table 9 is not uploaded. It only defines the centre index and the zero positions.
		float[] weights = loadWeightsFile(9);

		centerIndex = findCenterIndex(weights, WIDTH, HEIGHT);

		// The zeros are counted first so that nullIndices is sized exactly, then a second pass
		// fills it.
		int zeros = 0;
		for (int i = 0; i < WIDTH * HEIGHT; ++i) {
			if (0.f == weights[i])
				++zeros;
		}
		nullIndices = new int[zeros];
		int j = 0;
		for (int i = 0; i < WIDTH * HEIGHT; ++i) {
			if (0.f == weights[i])
				nullIndices[j++] = i;
		}

	}

	private Allocation createWeightsAllocation(int index) {
		Allocation allocation = Allocation.createSized(myRS, Element.F32(myRS), WIDTH * HEIGHT, Allocation.USAGE_SCRIPT);
		float[] weights = loadWeightsFile(index);
		allocation.copyFrom(weights);
		return allocation;
	}

	/**
	 * Reads a weights file from the assets and stores a copy in the data folder;
	 * falls back to the stored copy if the asset cannot be read.
	 */
	private float[] loadWeightsFile(int index) {
		float[] table = new float[WIDTH * HEIGHT];
		// dataDir is static and is switched to the serial-number folder in StartVideo, so later
		// loads read and store copies there.
		String name = dataDir + File.separator + weightsFiles[index];
		new File(dataDir).mkdirs();
		try {
			// On success the asset is also copied into the data folder. If both the asset and the
			// stored copy fail, the table stays all zeros, and every pixel is then listed as a
			// null index.
			InputStream inputStream = mgr.open(weightsFiles[index]);
			OutputStream file = new FileOutputStream(name);
			readDoubles(inputStream, table, file);
		} catch (IOException e1) {
			try {
				InputStream inputStream = new FileInputStream(name);
				readDoubles(inputStream, table, null);
			} catch (FileNotFoundException f) {
			}
		}
		return table;
	}

	private boolean readDoubles(InputStream s, float[] dest, OutputStream d) {

		byte[] buffer;
		try {
			// available() is taken as the whole stream length.
			int size = s.available();
			buffer = new byte[size];
			s.read(buffer);
			s.close();
			// Eight bytes per double, so a full frame needs 110592*8 = 884736 bytes.
			double[] doubles = new double[size >> 3];
			ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(doubles);
			// On a size mismatch dest is left unchanged and no copy is written.
			if (dest.length != doubles.length)
				return false;
			for (int i = 0; i < dest.length; ++i)
				dest[i] = (float) doubles[i];
			if (null != d) {
				d.write(buffer, 0, size);
				d.close();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private void destroyAllocs() {
		rawAlloc.destroy();
		outAlloc.destroy();
		bitmapAlloc.destroy();
		pixelIndexAlloc.destroy();
		indexAlloc.destroy();
		destroyWeightAllocs();
		frameAlloc.destroy();
		paletteAlloc.destroy();
	}

	private void destroyWeightAllocs() {
		weightAlloc3.destroy();
		weightAlloc4.destroy();
		weightAlloc5.destroy();
		weightAlloc6.destroy();
		weightAlloc7.destroy();
		weightAlloc8.destroy();
		weightAlloc2.destroy();
		weightAlloc1.destroy();
		weightAlloc0.destroy();
	}

	/**
	 * Make sure that the connection to the device is stable.
	 * @return Whether the connection is stable or not.
	 */
	private boolean isConnected() {
		// 0xdeadbeef is the value meaning no serial number has been read yet.
		return (serialNumber != 0xdeadbeef);
	}

	/**
	 * Instantiates device interface class. Also, prepare the palette, and the assets.
	 * @param context The main application object
	 */
	public SyreLioAPI(Context context) {
		this.context = context;

		myRS = RenderScript.create(context);

		computeScript = new ScriptProcessor(myRS);

		colorScript = new ScriptBlend(myRS);

		/*
		 * Keep the assets
		 */

		mgr = context.getAssets();

		// The context must implement SyreLioAPI_Callback, otherwise this cast throws
		// ClassCastException.
		cb = (SyreLioAPI_Callback) context;

		/*
		 * Instantiate the device interface tracker
		 */

		devIf = new DeviceIF(this);

		/*
		 * Generate the default gradient palette, can be overriden by calling SetMode with explicit palette
		 */

		int i;
		int maxVal = (LUT_SIZE - 1);

		for (i = 0; i < LUT_SIZE; ++i) {
			// This is a grayscale ramp, for example i=128 gives 0xff808080.
			paletteBa[i] = 0xff000000 | (i << 0) | (i << 8) | (i << 16);
			// This is the alternative palette: red rises, blue falls, and green dips in the
			// middle. For i=0 the colour is r0 g255 b255. For i=128, 128*127=16256>>6=254, so
			// green is 1. For i=255 the colour is r255 g255 b0.
			paletteBa2[i] = 0xff000000 | (i << 16) | ((maxVal - (((i * (maxVal - i)) >> 6))) << 8) | ((maxVal - i) << 0);
		}

		/*
		 * Create the app folder.
		 */

		new File(appDir).mkdir();
	}

	/**
	 * Starts USB communication with the device, preparing it for data processing
	 * and image delivery.
	 * The method waits up to three seconds for the device to report its serial number.
	 */
	public void ConnectToDevice() throws Exception {
		if (isConnected())
			throw new Exception("Already connected to device");

		UsbManager usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
		PendingIntent permissionIntent = PendingIntent.getBroadcast(this.context, 0, new Intent(
				"com.android.example.USB_PERMISSION"), 0);

		/*
		 * Create the allocations before connecting.
		 */

		prepareRenderScript();

		int result = devIf.InitUSB(usbManager, permissionIntent);

		// The allocations from prepareRenderScript are released before throwing, so a later call
		// can create them again.
		if (result < 0) {
			destroyAllocs();
			throw new Exception("Unable to connect to device (code:" + result + ")");
		}

		try {

			// State 2 is sent so the device starts sending packets, from which the serial number
			// is read.
			regs.values[regs.stateIndex()] = 2;

			packCoefficients();

			synchronized (lock) {
				try {
					// The wait ends at the first notify or after 3000 ms. If the first packet
					// arrives before the wait starts, the notify is lost and the full timeout
					// runs.
					lock.wait(3000);
				} catch (InterruptedException e) {
				}
				if (serialNumber == 0xdeadbeef)
					throw new Exception("Failed to read serial number");
			}
		} finally {
			// The state register is set back to 1 on every exit path, including the exception
			// paths.
			regs.values[regs.stateIndex()] = 1;
			if (serialNumber != 0xdeadbeef) {
				packCoefficients();
			}

			Log.e("afterapply", "valueapply" + regs.values[17]);

			// The BPR session is created even when the serial read failed, so it is keyed by
			// whatever GetSerialNumber returns at this point.
			bprSession = ThermalFrameStore.getInstance(this.context, this, appDir + "/" + GetSerialNumber(), 0);
		}
	}

	/**
	 * Starts video.
	 * Loads the weights of the connected device and requests the device to send images.
	 * @throws Exception if not connected, the video is already running or the device data is missing
	 */
	public void StartVideo() throws Exception {
		if (!isConnected())
			throw new Exception("Unable to start video with stable connection to device. Call ConnectToDevice");

		if (vidRunning)
			throw new Exception("Video was already started");

		DeviceData d = new DeviceData(Integer.toString(serialNumber));

		if (!d.IsDataAvailable())
			throw new Exception("Unable to start video with device data");

		// From here on, weights are stored and read per device serial number.
		dataDir = appDir + "/" + serialNumber;

		dataReady = true;

		// The weights are reloaded so that they come from the new folder. The previous weight
		// allocations are released first.
		destroyWeightAllocs();
		loadWeights();

		regs.values[regs.stateIndex()] = 2;
		packCoefficients();

		vidRunning = true;
	}

	/**
	 * Requests that the device will stop sending images.
	 * @throws Exception if not connected
	 */
	public void StopVideo() throws Exception {
		if (!isConnected())
			throw new Exception("Unable to start video with stable connection to device. Call ConnectToDevice");
		regs.values[regs.stateIndex()] = 1;
		packCoefficients();
		vidRunning = false;
	}

	/**
	 * The serial number is read from the device on connection.
	 * @return the serial number
	 */
	public int GetSerialNumber() {
		return serialNumber;
	}

	/**
	 * The firmware number is read from the device on connection.
	 * @return the firmware number
	 */
	public int GetFirmwareNumber() {
		return firmwareNumber;
	}

	/**
	 * The hardware number is read from the device on connection.
	 * @return the hardware number
	 */
	public int GetHardwareNumber() {
		return hardwareNumber;
	}

	/**
	 * Invalidates the device data and marks the video as stopped.
	 */
	public void ReloadDeviceData() {
		dataReady = false;
		vidRunning = false;
	}

	public int[] StartBPR(int[][] frames) throws Exception {
		if (!isConnected())
			throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");

		// Only the first frame's size is checked.
		if (frames == null || frames[0].length != WIDTH * HEIGHT)
			throw new Exception("Invalid input! Check that each frame size is " + WIDTH + "x" + HEIGHT);

		if (!bprSession.isStable(frames, WIDTH, HEIGHT)) {
			// {-1,-1} is returned when the session cannot prepare the frames.
			return new int[] { -1, -1 };
		} else {
			return bprSession.acquireFrame(frames, WIDTH, HEIGHT);
		}
	}

	/**
	 * Rolls back the BPR session, reloads the device data and restarts the video.
	 * @throws Exception
	 */
	public void RollbackBPR(boolean restart) throws Exception {
		if (!isConnected())
			throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");

		bprSession.commitChanges(restart);
		ReloadDeviceData();
		// This throws if the device data is unavailable, leaving the video stopped.
		StartVideo();
	}

	public void AcceptBPR() throws Exception {
		if (!isConnected())
			throw new Exception("Unable to initiate a stable connection to the device. Call ConnectToDevice");
		bprSession.discardData();
	}

	/**
	 *  This is routed from DeviceIF_Callback
	 */
	@Override
	public void onRawReceived(byte[] data) {
		// Frames are processed only after StartVideo and before StopVideo or ReloadDeviceData.
		if (dataReady && vidRunning) {
			processFrame(data);
		}
		if (serialNumber == 0xdeadbeef) {
			// The serial number is bytes 10 to 13 of the raw packet, little endian, so bytes
			// 0x01,0x02,0x03,0x04 give 0x04030201. It is parsed only while the sentinel 0xdeadbeef
			// is still held, so only the first packet after construction sets the identity fields.
			serialNumber = (data[10 + 0] & 0xFF) << 0 | (data[10 + 1] & 0xFF) << 8 | (data[10 + 2] & 0xFF) << 16
					| (data[10 + 3] & 0xFF) << 24;
			hardwareNumber = (data[14 + 0] & 0xFF) << 0 | (data[14 + 1] & 0xFF) << 8;
			firmwareNumber = (data[16 + 0] & 0xFF) << 0 | (data[16 + 1] & 0xFF) << 8;
			// A reported firmware number of 256 is mapped to 7. Every other value is kept as read.
			if (256 == firmwareNumber)
				firmwareNumber = 7;
			// This wakes the thread that ConnectToDevice parks on the same lock once the serial
			// number is known.
			synchronized (lock) {
				lock.notify();
			}
		}
	}
}
