package com.dorvaria.tools.ant.taskdefs;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileNameMapper;
import org.apache.tools.ant.util.FileUtils;
import org.apache.tools.ant.util.FlatFileNameMapper;
import org.apache.tools.ant.util.IdentityMapper;
import org.apache.tools.ant.util.SourceFileScanner;
import org.apache.tools.ant.util.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.tools.shell.Global;
import org.mozilla.javascript.tools.shell.QuitAction;
import org.mozilla.javascript.tools.shell.ShellContextFactory;

/**
 * An Ant task to compress one or more javascript files.<br>
 * Can compress one or more files (<code>file</code> attribute or embedded filesets)<br>
 * to a single file (<code>tofile</code> attribute) or to multiple files in
 * a single directory (<code>todir</code> attribute).<br>
 */
public class CompressJS extends Task {
  private Vector filesets = new Vector();
  private File file;
  private File destFile;
  private File destDir;
  private boolean failonerror = true;
  private boolean forceOverwrite = true;
  private int verbosity = Project.MSG_VERBOSE;
  private HashMap fileCompressMap = new HashMap();
  private String copyright = null;
  private long granularity = 0;
  private boolean stripCR = false;
  private boolean test = false;
  private boolean flatten = false;
  
  private static FileUtils fileUtils = FileUtils.newFileUtils();

  /**
   * The shell Global object.
   */
  protected final Global global = new Global();

  /**
   * The default constructor for this class
   */
  public CompressJS(){
    // Any quit() from running script exits the whole JVM, including the Ant build.
    global.initQuitAction(new QuitActionShell());
  }

  /**
   * The implementation to quit this application.
   */
  private static class QuitActionShell implements QuitAction {
    QuitActionShell(){
    }
    public void quit(Context cx, int exitCode)   {
      System.exit(exitCode);
    }
  }

  /**
   * The implementation to run compress in the shell context.
   */
  private static class ContextActionShell implements ContextAction {
    int verbosity = Project.MSG_VERBOSE;
    Map fileMap = null;
    boolean failonerror = true;
    File destDir = null;
    String copyright = null;
    boolean stripCR = false;
    boolean test = false;
    
    ContextActionShell(){
    }

    /**
     * Receives the task's map itself, so entries added after construction are also compressed.
     */
    ContextActionShell(int verbosity, boolean failonerror, Map fileMap, File destDir, String copyright, boolean stripCR, boolean test){
      this.verbosity = verbosity;
      this.failonerror = failonerror;
      this.fileMap = fileMap;
      this.destDir = destDir;
      this.copyright = copyright;
      this.stripCR = stripCR;
      this.test = test;
    }

    public Object run(Context cx){
      compressFiles(cx);
      return null;
    }
    
    protected void logIt(String msg){
      System.out.println(msg);
    }
    
    protected void logIt(String msg, int verbosity){
      // Only info-level messages reach standard output; verbose-level ones are dropped entirely
      // rather than passed to the Ant logger.
      if (verbosity == Project.MSG_INFO){
        logIt(msg);
      }
    }
    
    protected void compressFiles(Context ctx) {
        // An empty map does nothing, so destDir is never read; with entries, destDir must be
        // non-null or the log line fails.
        if ((fileMap != null) && (fileMap.size() > 0)) {
            logIt("Compressing " + fileMap.size() + " file" +
                   (fileMap.size() == 1 ? "" : "s") +
                   " to " + destDir.getAbsolutePath());
            DecimalFormat fmt = new DecimalFormat("#0.00");

            Iterator iter = fileMap.keySet().iterator();

            while (iter.hasNext()) {
                String fromFile = (String) iter.next();
                String[] toFiles = (String[]) fileMap.get(fromFile);
                int l = toFiles.length;

                for (int i = 0; i < l; ++i) {
                    String toFile = toFiles[i];

                    // Paths are compared as absolute strings built by the task, so only an exact
                    // match of source and target is skipped.
                    if (fromFile.equals(toFile)) {
                        logIt("Skipping self-compress of " + fromFile, verbosity);

                        continue;
                    }

                    logIt("Compressing " + fromFile + " to " + toFile,
                           verbosity);

                    try {
                        File fromF = new File(fromFile);
                        FileInputStream is = new FileInputStream(fromF);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                        String source =  FileUtils.readFully(reader);
                        reader.close();
                        Script script =
                            loadScriptFromSource(ctx, source, fromFile, 1, null);

                        String res = ctx.compressScript(script, 1, source, 1);
                        if( this.stripCR ){                        
                          // Only "\n" is removed, so a "\r" from CRLF input stays in the output.
                          res = StringUtils.replace( res, "\n", "" );
                        }
                        if( copyright != null ){
                          // The escapes are rewritten into the shared field, so each later file
                          // reuses the already-converted text; repeated replacement finds nothing
                          // more to change.
                          copyright = StringUtils.replace( copyright, "\\n", "\n" );
                          copyright = StringUtils.replace( copyright, "\\t", "\t" );
                          res = copyright+"\n"+res;
                        }
                        
                        
                        if( test ){
                          logIt( fromFile + " can be compressed "+ fmt.format(getDiffInPercent( source.length(), res.length()) )+ "%" );
                        } else {
                          File toF = new File(toFile);
                          fileUtils.createNewFile(toF, true);

                          BufferedOutputStream bof =
                              new BufferedOutputStream(new FileOutputStream(toF));
                          BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(bof));
                          bw.write(res);
                          bw.flush();
                          bw.close();

                          // Measured on file sizes in bytes after writing, unlike test mode which
                          // compares character counts of the strings.
                          logIt(fromFile + " compressed by "+ fmt.format(getDiffInPercent( fromF.length(), toF.length()) )+ "%", verbosity );
                        }
                    }
                    catch (Exception e) {
                      // With failonerror false, the failure of one file is logged and the loop
                      // moves on to the next target.
                      if( failonerror )
                        throw new BuildException(e);
                      else
                        logIt("Warning: "+e.getMessage());
                    }
                }
            }
        }
    }
    protected Script loadScriptFromSource(Context cx,
            String scriptSource, String path, int lineno,
            Object securityDomain)
    {
        return cx.compileString(scriptSource, path, lineno, securityDomain);
    }

    private double getDiffInPercent( double size1, double size2 ){
      // A zero-length source gives a division by zero, which with doubles yields NaN or an
      // infinity rather than an exception.
      return ((size1 - size2)/size1)*100;
    }
  }

  protected FileUtils getFileUtils() {
    return fileUtils;
  }

  /**
   * Set the name of a single file to compress.
   *
   * @param file the file to compress
   */
  public void setFile(File file) {
    this.file = file;
  }

  /**
   * The file to compress to when using the <code>file</code>
   * attribute. Optional when the <code>todir</code>
   * attribute is used, in which case the same file name as the source would be
   * used.
   *
   * @param destFile the file to compress to when using the <code>file</code>
   * attribute
   */
  public void setTofile(File destFile) {
    this.destFile = destFile;
  }

  /**
   * Sets the destination directory.
   *
   * @param fDestDir The destination directory
   */
  public void setTodir(File fDestDir) {
    destDir = fDestDir;
  }

  /**
   * If false, failure to compress a file
   * results in the BuildException being squashed.
   *
   * @param failonerror boolean
   */
  public void setFailOnError(boolean failonerror) {
    this.failonerror = failonerror;
  }

  /**
   * If false, only compress files if the destination file is
   * missing or older than the source file.
   *
   * @param overwrite boolean
   */
  public void setOverwrite(boolean overwrite) {
    this.forceOverwrite = overwrite;
  }


  /**
   * This is the base directory to look in for things to compress.
   *
   * @param set the set of files to be compressed
   */
  public void addFileset(FileSet set) {
    filesets.addElement(set);
  }

  /**
   * If true, show information messages.
   *
   * @param verbose if true output info messages.
   */
  public void setVerbose(boolean verbose) {
      if (verbose) {
          verbosity = Project.MSG_INFO;
      } else {
          verbosity = Project.MSG_VERBOSE;
      }
  }


  /**
   * This attribute specifies a text which
   * will be inserted before the compressed content.
   * This is used for example to set the licence content.
   *
   * @param copyright the copyright text.
   */
  public void setCopyright(String copyright) {
    this.copyright = copyright;
  }

  /**
   * if true then all line feeds will be removed.
   *
   * @param stripCR flag if line feeds should be stripped.
   */
  public void setStripCR(boolean stripCR) {
    this.stripCR = stripCR;
  }

  /**
   * if set to true, no compressed files will be written.
   * Only the result is printed to standard output.
   *
   * @param test flag if compressed files should not be written.
   */
  public void setTest(boolean test) {
    this.test = test;
  }

  /**
   * With this set to true all files from filesets will be writen in the
   * top level destination directory (to the destDir) not perserving the 
   * directory structure from the source files.
   *
   * @param flatten flag if files should be written in the top level dest dir without folders.
   */
  public void setFlatten(boolean flatten) {
    this.flatten = flatten;
  }


  /**
   * Execute the classes.
   * This will execute each filesets sub task.
   *
   * @exception BuildException on error
   */
  public void execute() throws BuildException {

    // log information to the console
    log("Compress JS task provided by Sample Vendor Inc (www.samplevendor.example).");

    // Set back after the run, so the same task can run again with the attributes as given.
    File savedFile = file, savedDestFile = destFile, savedDestDir = destDir;
    Vector savedFilesets = (Vector) filesets.clone();
    fileCompressMap.clear();
    validateAttributes();


    // if the source file isn't null...
    if (file != null) {
      if (file.exists()) {
        if (destFile == null) {
          // destDir is non-null here, because validateAttributes requires either todir or tofile
          // and sets destDir from tofile.
          destFile = new File(destDir, file.getName());
        }

        // ...destination file isn't newer than the source file...
        if (!forceOverwrite && destFile.exists()
            && ((file.lastModified() - granularity) <= destFile.lastModified())) {
          log(file + " omitted as " + destFile
               + " is up to date.", verbosity);
        } else {
          // Keys are absolute source paths, so the same file from both file and a fileset maps to
          // one entry, and the later put wins.
          fileCompressMap.put(file.getAbsolutePath(), new String[]{destFile.getAbsolutePath()});
        }

      } else {
        String message = "Warning: Could not find file "
             + file.getAbsolutePath() + " to copy.";

        if (failonerror) {
            throw new BuildException(message);
        } else {
            log(message);
        }
      }
    }

    // handle filesets
    int l = filesets.size();

    for (int i = 0; i < l; ++i) {
      FileSet fs = (FileSet) filesets.elementAt(i);
      DirectoryScanner ds = null;

      try {
        ds = fs.getDirectoryScanner(getProject());
      } catch (BuildException e) {

        // directory doesn't exist or is not readable
        if (failonerror
             || !e.getMessage().endsWith(DirectoryScanner.DOES_NOT_EXIST_POSTFIX)) {
          throw e;
        } else {
          log("Warning: " + e.getMessage());

          continue;
        }
      }

      File fromDir = fs.getDir(getProject());

      String[] srcFiles = ds.getIncludedFiles();
      String[] srcDirs = ds.getIncludedDirectories();

      // Included directories are passed on but buildMap only uses the file names.
      scan(fromDir, destDir, srcFiles, srcDirs);

    }    

    // Runs even when the map is empty; compressFiles then returns without output.
    launchCompressShell();

    // Counts scheduled files, not successful ones; with test set or failures ignored this
    // overstates what was written.
    log(fileCompressMap.size() + " file" +
         (fileCompressMap.size() == 1 ? "" : "s") + " compressed.", verbosity);
    file = savedFile;
    destFile = savedDestFile;
    destDir = savedDestDir;
    filesets = savedFilesets;
    
  }

  /**
  * Launches the shell based to compress the files.
  * This will prepare the compress shell to take it.
  * This can be overwritten in derived classes
  *
  */
  protected void launchCompressShell(){
    try {
      ShellContextFactory shellContextFactory = new ShellContextFactory();
      // Global can be initialised only once, which sets its prototype; a later run of the same
      // task keeps it.
      if (this.global.getPrototype() == null)
        this.global.init(shellContextFactory);
      ContextActionShell ca = new ContextActionShell(verbosity, failonerror, fileCompressMap, destDir, copyright, stripCR, test);
      shellContextFactory.call(ca);
    }catch( BuildException e ){
      if(failonerror)
        throw e;
      else
        log("Warning: " + e.getMessage(), Project.MSG_ERR);
    }
  }

  /**
  * Validates the attributes and the sub elements to see if the task
  * is able to run.
  *
  * @exception BuildException if something freaks out.
  */
  protected void validateAttributes() throws BuildException {

    // there must be a file or a fileset
    if ((file == null) && (filesets.size() == 0)) {
      throw new BuildException("Specify at least one source - a file or a fileset.");
    }


    // check attributes (if not set, set them!)
    if ((destFile != null) && (destDir != null)) {
      throw new BuildException("Only one of tofile and todir may be set.");
    }

    if ((destFile == null) && (destDir == null)) {
      throw new BuildException("One of tofile or todir must be set.");
    }

    // ensure that a source files is not a directory
    if (file != null && file.exists() && file.isDirectory()) {
      throw new BuildException("Cannot compress directories.");
    }

    // A tofile target with a fileset is allowed only when the fileset yields exactly one file and
    // no file attribute is given.
    if (destFile != null && filesets.size() > 0) {
      if (filesets.size() > 1) {
        throw new BuildException("Cannot concatenate multiple "
            + "files into a single file.");
      } else {
        FileSet fs = ((FileSet) filesets.elementAt(0));
        DirectoryScanner ds = fs.getDirectoryScanner(getProject());
        String[] srcFiles = ds.getIncludedFiles();

        if (srcFiles.length == 0) {
          throw new BuildException("Cannot "
              + "perform operation from directory to file.");
        } else if (srcFiles.length == 1) {
          if (file != null) {
            throw new BuildException("Cannot concatenate multiple "
                + "files into a single file.");
          } else {
            // The fileset is removed so execute() does not map the same source a second time into
            // destDir.
            file = new File(ds.getBasedir(), srcFiles[0]);
            filesets.removeElementAt(0);
          }
        } else {

          // FIXME: this supports single files only
          throw new BuildException("Cannot concatenate multiple "
              + "files into a single file.");
        }
      }
    }

    // if we have a destFile then the destdir should be it's parent
    if (destFile != null) {
      // From here on destDir is always set, which compressFiles relies on for its log line.
      destDir = fileUtils.getParentFile(destFile);
    }
  }

  protected void scan(File fromDir, File toDir, String[] files, String[] dirs) {
    FileNameMapper mapper = null;

    if( flatten ){
      // Flattening maps "a/b/x.js" to "x.js", so sources with equal names in different folders
      // collide on one target and the last compressed one wins.
      mapper = new FlatFileNameMapper();
    }else{
      mapper = new IdentityMapper();
    }

    buildMap(fromDir, toDir, files, mapper, fileCompressMap);
  }


  /**
   * Adds the source files to compress and their target files to the map.
   */
  protected void buildMap(File fromDir, File toDir, String[] names,
                          FileNameMapper mapper,  HashMap map)
  {
    String[] toCompress = null;

    if (forceOverwrite) {
      Vector v = new Vector();

      for (int i = 0, l = names.length; i < l; ++i) {
        // Names the mapper rejects are dropped, so the mappedFiles[0] lookup below never sees
        // null.
        if (mapper.mapFileName(names[i]) != null) {
          v.addElement(names[i]);
        }
      }
      toCompress = new String[v.size()];
      v.copyInto(toCompress);
    } else {
      SourceFileScanner ds = new SourceFileScanner(this);
      // Keeps only files whose target is missing or older than the source, allowing the
      // granularity.
      toCompress = ds.restrict(names, fromDir, toDir, mapper, granularity);
    }

    for (int i = 0, l = toCompress.length; i < l; ++i) {
      File src = new File(fromDir, toCompress[i]);
      String[] mappedFiles = mapper.mapFileName(toCompress[i]);
      // Only the first mapped target is used, and each source gets exactly one destination.
      map.put(src.getAbsolutePath(), new String[]{new File(toDir, mappedFiles[0]).getAbsolutePath()});
    }
  }
}
