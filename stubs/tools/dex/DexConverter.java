package tools.dex;

import org.jf.baksmali.Baksmali;
import org.jf.baksmali.BaksmaliOptions;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.Opcodes;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import ru.solranor.apktool.task.BaseTask;

/**
 * Stand-in for the outside smali/baksmali wrapper the app was built with, on the served
 * org.smali:smali and org.smali:baksmali: assembles a smali folder into a dex file and
 * disassembles a dex file into a smali folder, for the given API level.
 */
public class DexConverter {

	private final AppConstants constants;
	private final BaseTask task;

	public DexConverter(AppConstants constants, BaseTask task) {
		this.constants = constants;
		this.task = task;
	}

	/** Assembles parentDir/smaliDirName into outDex; false when smali reported errors. */
	public boolean assemble(File parentDir, String smaliDirName, File outDex, int api) throws ConversionException {
		SmaliOptions options = new SmaliOptions();
		options.apiLevel = api;
		options.jobs = constants.jobs;
		options.outputDexFile = outDex.getAbsolutePath();
		File dir = new File(parentDir, smaliDirName);
		try {
			if (Smali.assemble(options, dir.getAbsolutePath())) return true;
		} catch (IOException | RuntimeException e) {
			throw new ConversionException(dir.getPath() + ": " + e, e);
		}
		outDex.delete();
		task.log(Level.SEVERE, "smali: errors in " + dir.getPath(), null);
		return false;
	}

	/** Disassembles the dex file into outDir, with debug info (.line, .local ...) when asked. */
	public void disassemble(File dex, File outDir, boolean debugInfo, int api) throws ConversionException {
		try {
			DexBackedDexFile file = DexFileFactory.loadDexFile(dex, Opcodes.forApi(api));
			BaksmaliOptions options = new BaksmaliOptions();
			options.apiLevel = api;
			options.debugInfo = debugInfo;
			if (!Baksmali.disassembleDexFile(file, outDir, constants.jobs, options)) {
				throw new ConversionException("baksmali: errors in " + dex.getPath(), null);
			}
		} catch (IOException | RuntimeException e) {
			throw new ConversionException(dex.getPath() + ": " + e, e);
		}
	}
}
