/*
 * Tests an Ant task that compresses JavaScript by running named targets of a build file through
 * BuildFileRule, with a fresh temporary folder as the project's base directory. setUp loads the
 * build file, points the base directory at that folder and writes two sources, src/a.js and
 * src/sub/b.js, which differ only in the function name. Each test then runs targets and compares
 * the written files or the logged output with expected text. The helpers resolve every relative
 * name against the temporary folder, so the sources and outputs are discarded after each test.
 */
package com.dorvaria.tools.ant.taskdefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildFileRule;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the task as the ant command does: a build file that declares it with taskdef.
 */
public class CompressJSTest {
  private static final String SCRIPT = "// Multiplies the sides.\n"
      + "function area(width, height) {\n"
      + "  var result = width * height; /* the area */\n"
      + "  return result;\n"
      + "}\n";
  /**
   * Expected output for SCRIPT: comments dropped, the two parameters and the local renamed in
   * order of appearance to _1, _2 and _3, one statement per line, and a semicolon after the
   * closing brace.
   */
  private static final String COMPRESSED = "function area(_1,_2){\nvar _3=_1*_2;\nreturn _3;\n};\n";
  /**
   * The short names contain no "area", so swapping the function name alone gives b.js's expected
   * output.
   */
  private static final String COMPRESSED_B = COMPRESSED.replace("area", "volume");

  @Rule public BuildFileRule rule = new BuildFileRule();
  @Rule public TemporaryFolder work = new TemporaryFolder();

  @Before
  public void setUp() throws IOException {
    rule.configureProject("src/test/resources/compressjs.xml");
    // This must follow configureProject, which creates the project, so relative paths in targets
    // resolve inside the temporary folder.
    rule.getProject().setBaseDir(work.getRoot());
    write("src/a.js", SCRIPT);
    write("src/sub/b.js", SCRIPT.replace("area", "volume"));
  }

  private File write(String name, String text) throws IOException {
    File f = new File(work.getRoot(), name);
    // This creates nested folders such as src/sub; its result is ignored because a folder that
    // already exists is fine.
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private String read(String name) throws IOException {
    return new String(Files.readAllBytes(new File(work.getRoot(), name).toPath()), StandardCharsets.UTF_8);
  }

  private boolean exists(String name) {
    return new File(work.getRoot(), name).exists();
  }

  private BuildException fails(String target) {
    // Fails the test if the target completes, and otherwise returns the BuildException so callers
    // can check its message.
    return assertThrows(BuildException.class, () -> rule.executeTarget(target));
  }

  @Test
  public void fileToFileShortensNamesAndDropsComments() throws IOException {
    rule.executeTarget("tofile");
    rule.executeTarget("tofile"); // the same task, by its id, runs again
    assertEquals(COMPRESSED, read("out/a.min.js"));
  }

  @Test
  public void fileToDirKeepsTheName() throws IOException {
    rule.executeTarget("todir");
    assertEquals(COMPRESSED, read("out/a.js"));
  }

  @Test
  public void filesetKeepsRelativePathsUnlessFlattened() throws IOException {
    rule.executeTarget("fileset");
    assertEquals(COMPRESSED, read("out/a.js"));
    assertEquals(COMPRESSED_B, read("out/sub/b.js"));
    rule.executeTarget("flatten");
    assertTrue(exists("flat/a.js"));
    assertEquals(COMPRESSED_B, read("flat/b.js"));
  }

  @Test
  public void filesetOfOneFileToFile() throws IOException {
    rule.executeTarget("fileset-tofile");
    assertEquals(COMPRESSED_B, read("out/b.min.js"));
    assertFalse(exists("out/sub"));
  }

  @Test
  public void noOverwriteLeavesNewerTargetsAlone() throws IOException {
    long now = System.currentTimeMillis();
    // Dated a minute ahead of the source written in setUp, so this target counts as newer and must
    // survive.
    write("out/a.js", "newer").setLastModified(now + 60000);
    // Dated a minute back, so this target is older than its source and must be replaced.
    write("out/sub/b.js", "older").setLastModified(now - 60000);
    rule.executeTarget("keep");
    assertEquals("newer", read("out/a.js"));
    assertEquals(COMPRESSED_B, read("out/sub/b.js"));
  }

  @Test
  public void copyrightIsPutBeforeEachFileWithItsEscapes() throws IOException {
    rule.executeTarget("copyright");
    // The header must come out with a real line feed and tab, followed directly by the compressed
    // code.
    assertEquals("/* (c) X\n\tall rights */\n" + COMPRESSED, read("out/a.js"));
    assertTrue(read("out/sub/b.js").startsWith("/* (c) X\n\tall rights */\nfunction volume("));
  }

  @Test
  public void stripCRRemovesLineFeeds() throws IOException {
    rule.executeTarget("stripcr");
    assertEquals(COMPRESSED.replace("\n", ""), read("out/a.js"));
  }

  @Test
  public void testModePrintsTheGainAndWritesNothing() {
    rule.executeTarget("test");
    // The (?s) flag lets .* span line breaks, and the pattern requires a percentage with exactly
    // two decimals.
    assertTrue(rule.getOutput(), rule.getOutput().matches("(?s).*a\\.js can be compressed \\d+\\.\\d\\d%.*"));
    assertTrue(rule.getOutput().contains("b.js can be compressed "));
    assertFalse(exists("out"));
  }

  @Test
  public void verboseShowsEachFile() {
    rule.executeTarget("todir");
    // A plain todir run reports no per-file gain, so any later "compressed by" text comes from the
    // verbose target.
    assertFalse(rule.getOutput().contains("compressed by"));
    rule.executeTarget("verbose");
    String a = new File(work.getRoot(), "src/a.js").getAbsolutePath();
    assertTrue(rule.getOutput(), rule.getOutput().contains("Compressing " + a + " to "
        + new File(work.getRoot(), "out/a.js").getAbsolutePath()));
    assertTrue(rule.getOutput().contains(a + " compressed by "));
    assertTrue(rule.getLog().contains("1 file compressed."));
  }

  @Test
  public void missingFileFailsUnlessFailOnErrorIsOff() {
    assertTrue(fails("missing-file").getMessage().contains("Could not find file"));
    // The same target is rerun with the user property off, and must now log a warning instead of
    // throwing.
    rule.getProject().setUserProperty("failonerror", "false");
    rule.executeTarget("missing-file");
    assertTrue(rule.getLog().contains("Warning: Could not find file"));
  }

  @Test
  public void syntaxErrorFailsUnlessFailOnErrorIsOff() throws IOException {
    write("bad/bad.js", "function bad( {\n");
    fails("syntax-error");
    rule.getProject().setUserProperty("failonerror", "false");
    rule.executeTarget("syntax-error");
    // With errors tolerated, the bad file is only warned about, and the good source is still
    // compressed.
    assertTrue(rule.getOutput(), rule.getOutput().contains("Warning: missing formal parameter"));
    assertEquals(COMPRESSED, read("out/a.js"));
  }

  @Test
  public void missingFilesetFolderFailsUnlessFailOnErrorIsOff() throws IOException {
    assertTrue(fails("missing-folder").getMessage().endsWith("gone does not exist."));
    // The failing run must write nothing at all, not even the output for a.js.
    assertFalse(exists("out"));
    rule.getProject().setUserProperty("failonerror", "false");
    rule.executeTarget("missing-folder");
    assertTrue(rule.getLog().contains("Warning: " + new File(work.getRoot(), "gone") + " does not exist."));
    assertEquals(COMPRESSED, read("out/a.js"));
  }

  @Test
  public void attributeChecks() {
    // Each pair gives a target name and the exact message its BuildException must carry; the name
    // also labels a failing assertion.
    String[][] cases = {
      {"no-source", "Specify at least one source - a file or a fileset."},
      {"both-targets", "Only one of tofile and todir may be set."},
      {"no-target", "One of tofile or todir must be set."},
      {"folder", "Cannot compress directories."},
      {"several-to-tofile", "Cannot concatenate multiple files into a single file."},
      {"empty-to-tofile", "Cannot perform operation from directory to file."},
    };
    for (String[] c : cases) {
      assertEquals(c[0], c[1], fails(c[0]).getMessage());
    }
    // No rejected configuration may create the output folder, so all these checks must fail before
    // any file is written.
    assertFalse(exists("out"));
  }
}
