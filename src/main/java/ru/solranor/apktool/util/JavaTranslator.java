package ru.solranor.apktool.util;

import android.content.Context;

import com.googlecode.d2j.dex.Dex2jar;

import org.benf.cfr.reader.api.CfrDriver;
import org.benf.cfr.reader.api.OutputSinkFactory;
import org.jf.smali.Smali;
import org.jf.smali.SmaliOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Java source of a smali class: the smali is assembled into a dex (smali), the dex turned into
 * class files (dex2jar) and the class decompiled (CFR).
 */
public class JavaTranslator {

    /**
     * smaliFile (null for a text without a file) brings its inner classes (Name$*.smali beside it)
     * along; className is the class's descriptor, "Lcom/example/Main;".
     */
    public static String translate(Context context, String smali, File smaliFile, String className) throws Exception {
        if (className == null) throw new Exception("no .class line");
        File dir = new File(context.getCacheDir(), "translate");
        // The folder is wiped first, so class files from an earlier translation can never be
        // picked up under the same name.
        org.apache.commons.io.FileUtils.deleteQuietly(dir);
        File source = new File(dir, "main.smali"), dex = new File(dir, "classes.dex"), classes = new File(dir, "classes");
        org.apache.commons.io.FileUtils.writeStringToFile(source, smali, "UTF-8");
        List<String> sources = new ArrayList<String>();
        sources.add(source.getPath());
        File[] siblings = smaliFile == null ? null : smaliFile.getAbsoluteFile().getParentFile().listFiles();
        if (siblings != null) {
            // For "Main.smali" the prefix is "Main$", which matches Main$1.smali and
            // Main$Inner.smali but not the file itself. Those inner classes are read from disk,
            // while the outer class comes from the smali text.
            String prefix = smaliFile.getName().replaceFirst("\\.smali$", "") + "$";
            for (File sibling : siblings)
                if (sibling.getName().startsWith(prefix) && sibling.getName().endsWith(".smali")) sources.add(sibling.getPath());
        }
        SmaliOptions options = new SmaliOptions();
        options.outputDexFile = dex.getPath();
        // false means smali reported errors; dex2jar and CFR are not run.
        if (!Smali.assemble(options, sources)) throw new Exception("smali: the code does not assemble");
        classes.mkdirs();
        Dex2jar.from(dex).to(classes.toPath());
        // The descriptor loses its leading L and trailing semicolon, so "Lcom/example/Main;"
        // becomes classes/com/example/Main.class.
        File classFile = new File(classes, className.substring(1, className.length() - 1) + ".class");
        final StringBuilder java = new StringBuilder(), errors = new StringBuilder();
        Map<String, String> cfrOptions = new HashMap<String, String>();
        cfrOptions.put("showversion", "false");
        // Only string sinks are offered, so every sink type receives text. JAVA text forms the
        // result and EXCEPTION text is kept line by line for the error; other types are dropped.
        CfrDriver driver = new CfrDriver.Builder().withOptions(cfrOptions).withOutputSink(new OutputSinkFactory() {
            public List<SinkClass> getSupportedSinks(SinkType type, Collection<SinkClass> available) {
                return Collections.singletonList(SinkClass.STRING);
            }

            public <T> Sink<T> getSink(final SinkType type, SinkClass sinkClass) {
                return new Sink<T>() {
                    public void write(T text) {
                        if (type == SinkType.JAVA) java.append(text);
                        else if (type == SinkType.EXCEPTION) errors.append(text).append('\n');
                    }
                };
            }
        }).build();
        driver.analyse(Collections.singletonList(classFile.getPath()));
        // No Java text at all means CFR produced nothing for the file; the collected exception
        // lines become the message.
        if (java.length() == 0) throw new Exception("cfr: " + errors);
        return java.toString();
    }
}
