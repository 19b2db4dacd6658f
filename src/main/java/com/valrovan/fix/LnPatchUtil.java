/*
 * Reflection and file helpers. The find methods walk a class and its superclasses, make the first
 * hit accessible and throw once the chain runs out. expandFieldArray uses findField to prepend
 * elements to an array field. getActivityThread and getSourceDir reach framework state through
 * fallbacks, returning null or trying the next source. fileCopy, fileRead and zipRead move bytes,
 * close their streams in finally blocks and report failure by returning false or null.
 */
package com.valrovan.fix;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/*
 * 
 * <b>反射类</b>
 * 
 */
public class LnPatchUtil {
	/**
	 * Searches the runtime class first, then each superclass, so a private field declared in a
	 * parent is still found; the first match wins, so a subclass field hides a parent field of the
	 * same name.
	 */
	public static Field findField(Object instance, String name)
			throws NoSuchFieldException {
		for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz
				.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(name);
				if (!field.isAccessible()) {
					field.setAccessible(true);
				}
				return field;
			} catch (NoSuchFieldException e) {
				// ignore and search next
			}
		}

		throw new NoSuchFieldException("Field " + name + " not found in "
				+ instance.getClass());
	}

	/**
	 * Same upward search, but starting from a given class, for static fields or when no instance
	 * is at hand.
	 */
	public static Field findField(Class<?> originClazz, String name)
			throws NoSuchFieldException {
		for (Class<?> clazz = originClazz; clazz != null; clazz = clazz
				.getSuperclass()) {
			try {
				Field field = clazz.getDeclaredField(name);
				if (!field.isAccessible()) {
					field.setAccessible(true);
				}
				return field;
			} catch (NoSuchFieldException e) {
				// ignore and search next
			}
		}

		throw new NoSuchFieldException("Field " + name + " not found in "
				+ originClazz);
	}

	/**
	 * getDeclaredMethod needs the exact declared parameter types; boxed or subclass argument types
	 * do not match, so callers must pass the types as declared.
	 */
	public static Method findMethod(Object instance, String name,
			Class<?>... parameterTypes) throws NoSuchMethodException {
		for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz
				.getSuperclass()) {
			try {
				Method method = clazz.getDeclaredMethod(name, parameterTypes);
				if (!method.isAccessible()) {
					method.setAccessible(true);
				}
				return method;
			} catch (NoSuchMethodException e) {
				// ignore and search next
			}
		}
		throw new NoSuchMethodException("Method " + name + " with parameters "
				+ Arrays.asList(parameterTypes) + " not found in "
				+ instance.getClass());
	}

	/**
	 * Because superclasses are searched too, this returns a parent's constructor when the runtime
	 * class has no match, and that constructor builds the parent type.
	 */
	public static Constructor<?> findConstructor(Object instance,
			Class<?>... parameterTypes) throws NoSuchMethodException {
		for (Class<?> clazz = instance.getClass(); clazz != null; clazz = clazz
				.getSuperclass()) {
			try {
				Constructor<?> ctor = clazz.getDeclaredConstructor(parameterTypes);
				if (!ctor.isAccessible()) {
					ctor.setAccessible(true);
				}
				return ctor;
			} catch (NoSuchMethodException e) {
				// ignore and search next
			}
		}
		throw new NoSuchMethodException("Constructor with parameters "
				+ Arrays.asList(parameterTypes) + " not found in "
				+ instance.getClass());
	}

	public static void expandFieldArray(Object instance, String fieldName,
			Object[] extraElements) throws NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field jlrField = findField(instance, fieldName);

		// The element class comes from the existing array. For example, an Element[] of 2 plus 1
		// extra gives an Element[3] with the extra at index 0 and the originals at 1 and 2. An
		// extra that does not fit the component type makes arraycopy throw ArrayStoreException.
		Object[] original = (Object[]) jlrField.get(instance);
		Object[] combined = (Object[]) Array.newInstance(original.getClass()
				.getComponentType(), original.length + extraElements.length);
		System.arraycopy(extraElements, 0, combined, 0, extraElements.length);
		System.arraycopy(original, 0, combined, extraElements.length,
				original.length);

		// Only the field's reference is replaced; the original array object is left as it was.
		jlrField.set(instance, combined);
	}

	public static Object getActivityThread(Context context,
			Class<?> activityThread) {
		try {
			if (activityThread == null) {
				activityThread = Class.forName("android.app.ActivityThread");
			}
			// currentActivityThread is static, so it is invoked with a null receiver.
			Method m = activityThread.getMethod("currentActivityThread");
			m.setAccessible(true);
			Object currentActivityThread = m.invoke(null);
			// The fallback reads the context's mLoadedApk and then its mActivityThread; any
			// reflection failure on either path ends in null.
			if (currentActivityThread == null && context != null) {
				Field mLoadedApkField = context.getClass().getField(
						"mLoadedApk");
				mLoadedApkField.setAccessible(true);
				Object apk = mLoadedApkField.get(context);
				Field mActivityThreadField = apk.getClass().getDeclaredField(
						"mActivityThread");
				mActivityThreadField.setAccessible(true);
				currentActivityThread = mActivityThreadField.get(apk);
			}
			return currentActivityThread;
		} catch (Throwable ignore) {
		}
		return null;
	}

	public static String getSourceDir(Context appContext) {
		String sourceDir = null;
		Class<?> contextClass;
		Class<?> applicationInfoClass;
		Object info;
		try {
			contextClass = Class.forName("android.content.Context");
			applicationInfoClass = Class
					.forName("android.content.pm.ApplicationInfo");
			Method getApplicationInfo = contextClass
					.getMethod("getApplicationInfo");
			getApplicationInfo.setAccessible(true);
			// If the reflective call fails, the plain public getApplicationInfo call is used
			// instead.
			info = getApplicationInfo.invoke(appContext);
		} catch (Exception ignored) {
			return appContext.getApplicationInfo().sourceDir;
		}
		try {
			Field f = applicationInfoClass.getField("sourceDir");
			f.setAccessible(true);
			sourceDir = (String) f.get(info);
		} catch (Exception ignored) {
		}
		// Tries sourceDir, then publicSourceDir, then getPackageCodePath, stopping at the first
		// non-null value; the result is null only when all three give null or fail.
		if (sourceDir == null) {
			try {
				Field f = applicationInfoClass.getField("publicSourceDir");
				f.setAccessible(true);
				sourceDir = (String) f.get(info);
			} catch (Exception ignored) {
			}
		}
		if (sourceDir == null) {
			try {
				Method gpcp = contextClass.getMethod("getPackageCodePath");
				gpcp.setAccessible(true);
				sourceDir = (String) gpcp.invoke(appContext);
			} catch (Exception ignored) {
			}
		}
		return sourceDir;
	}

	public static boolean fileCopy(File src, File dst) {
		boolean ret = false;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			inStream = new FileInputStream(src);
			outStream = new FileOutputStream(dst);
			inChannel = inStream.getChannel();
			outChannel = outStream.getChannel();
			// transferTo is called once for the full source length, and ret becomes true only if
			// no IOException was thrown.
			inChannel.transferTo(0, src.length(), outChannel);
			ret = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each close has its own try, so one failing close does not skip the others.
			if (inChannel != null) {
				try {
					inChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outChannel != null) {
				try {
					outChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return ret;
	}

	public static String fileRead(File file) {
		FileInputStream in = null;
		String result = null;
		try {
			in = new FileInputStream(file);
			in.skip(0);
			// The buffer is sized from file.length() cast to int, and the bytes are decoded as
			// UTF-8.
			byte[] buffer = new byte[(int) (file.length())];
			in.read(buffer);
			result = new String(buffer, "UTF-8");
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	public static String zipRead(File zip, String file) {
		// Backslashes become forward slashes because zip entry names use '/', so "assets\\a.txt"
		// matches the entry "assets/a.txt".
		file = file.replaceAll("\\\\", "/");
		FileInputStream inp = null;
		BufferedInputStream bip = null;
		ZipInputStream zip_in = null;
		ByteArrayOutputStream aos = null;
		try {
			aos = new ByteArrayOutputStream();
			inp = new FileInputStream(zip);
			bip = new BufferedInputStream(inp);
			zip_in = new ZipInputStream(bip);
			while (true) {
				ZipEntry ze = zip_in.getNextEntry();
				if (ze == null)
					break;
				// Scanning continues after a match, so the bytes of every entry with the same name
				// are appended together.
				if (ze.getName().equals(file)) {
					int Length;
					byte[] buf = new byte[1024];
					while ((Length = zip_in.read(buf)) != -1) {
						aos.write(buf, 0, Length);
					}
				}
				zip_in.closeEntry();
			}
			byte[] obback = aos.toByteArray();
			// An empty result, from a missing entry or an empty one, becomes an IOException, so
			// the method returns null.
			if (obback.length == 0) {
				throw new IOException("file not exists in zip.");
			}
			return new String(obback, "UTF-8");
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		} finally {
			if (inp != null) {
				try {
					inp.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bip != null) {
				try {
					bip.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (zip_in != null) {
				try {
					zip_in.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (aos != null) {
				try {
					aos.close();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
