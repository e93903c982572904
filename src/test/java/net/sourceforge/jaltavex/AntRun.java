package net.sourceforge.jaltavex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a build file's target in a Project, as Ant does: the task and CommentOut are declared
 * with taskdef and typedef, the filters are used in filterchains.
 */
class AntRun {

    final Project project = new Project();

    private final File dir;

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();

    AntRun(File dir) {
        this.dir = dir;
    }

    void write(String name, String text) throws IOException {
        Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the target whose body is given; Ant's log, verbose level included, goes to log(). */
    void run(String body) throws IOException {
        write("build.xml", "<project default='t'>"
                + "<taskdef name='jaltavex' classname='net.sourceforge.jaltavex.JaltaVex'/>"
                + "<typedef name='commentout' classname='net.sourceforge.jaltavex.CommentOut'/>"
                + "<target name='t'>" + body + "</target></project>");
        DefaultLogger logger = new DefaultLogger();
        logger.setMessageOutputLevel(Project.MSG_VERBOSE);
        logger.setOutputPrintStream(new PrintStream(log, true));
        logger.setErrorPrintStream(new PrintStream(log, true));
        project.addBuildListener(logger);
        project.init();
        project.setBasedir(dir.getPath());
        ProjectHelper.configureProject(project, new File(dir, "build.xml"));
        project.executeTarget("t");
    }

    /** Reads name through the filterchain given as XML into the property of the same name. */
    static String loadfile(String name, String filters) {
        return "<loadfile property='" + name + "' srcFile='" + name + "' encoding='UTF-8'>"
                + "<filterchain>" + filters + "</filterchain></loadfile>";
    }

    /** Passes text through the filterchain given as XML and returns what comes out. */
    String filter(String text, String filters) throws IOException {
        write("in.txt", text);
        run(loadfile("in.txt", filters));
        return project.getProperty("in.txt");
    }

    String log() {
        return new String(log.toByteArray(), StandardCharsets.UTF_8);
    }
}
