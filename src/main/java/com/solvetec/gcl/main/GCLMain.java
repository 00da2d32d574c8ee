package com.solvetec.gcl.main;

import com.solvetec.gcl.GCLLocal.GCLLoder;
import com.solvetec.platform.config.SystemConfigUtil;
import com.solvetec.platform.utils.ClassLoaderUtil;

import java.io.File;

/**
 * @ClassName: GCLMain.java
 * @Description: GCL 总入口文件
 */
public class GCLMain {

    /**
     * Runs before main. It loads the system config, then adds each jar under WORKDIR/lib to the
     * classpath; a missing directory adds none.
     */
    static
    {
	SystemConfigUtil.LoadSystemConfig();
	String Path = System.getProperty("WORKDIR") + File.separator + "lib";
	File file = new File(Path);
	File[] f = file.listFiles();
	for (int i = 0; f != null && i < f.length; i++)
	{
	    // The check has no dot, so any name ending in "jar" matches.
	    if (f[i].getName().toLowerCase().endsWith("jar"))
	    {
		ClassLoaderUtil.addClassPath(new File(file.getPath() + File.separator + f[i].getName()));
	    }
	}
    }

    /**
     * @Title: main
     * @Description: GCL 模块总入口
     * @param args
     */
    public static void main(String[] args)
    {
    	String workdir= System.getProperty("WORKDIR");
    	System.out.println(workdir);
    	String path =workdir+ "/config/gcl.xml";
	GCLLoder.loadGCL(path);
    }
}
