package net.sourceforge.jaltavex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.util.JavaEnvUtils;

public class JaltaVex extends Task {

    /**
     * Prefix marking a class that may not be directly Serializable.
     */
    public static final String NOT_DIRECTLY_SERIALIZABLE_ID_TOKEN = "!";

    /**
     * Path used for serialver-execution.
     */
    private Path theClasspath;

    /**
     * Classes to check with serialver.
     */
    private List theJaltavexClasses;

    /**
     * StopLight if only a warning or an exception should be sent if
     * a class throws an Exception (serial != 0).
     */
    private boolean failOnError;
    private boolean failIfNotSerializable;

    /** Property name where the result will be stored. */
    private String theProperty;

    private String classnames;

    /**
     * Indicates whether to try to compile all classes, to find any which are Serializable by
     * direct or indirect inheritance
     */
    private boolean tryToCompileAllClasses;


    /**
     * Creates a new instance of this task.
     */
    public JaltaVex() {
        super();
        this.theJaltavexClasses = new ArrayList();
    }

    /**
     * Initializes the task.
     *
     */
    public void init() throws BuildException {
        super.init();
        // tryToCompileAllClasses and classnames are not reset here.
        theJaltavexClasses.clear();
        theClasspath = null;
        failOnError = true;
        failIfNotSerializable = true;
        theProperty = null;
    }

    public void setClasspath(Path classpath) {
        // The first classpath is kept as is; later ones are appended to it.
        if (theClasspath == null) {
            theClasspath = classpath;
        } else {
            theClasspath.append(classpath);
        }
    }

    /**
     * Create a new &lt;classpath&gt;.
     * @return the new classpath.
     */
    public Path createClasspath() {
        if (theClasspath == null) {
            theClasspath = new Path(getProject());
        }
        // The returned element is nested inside theClasspath, so what is added to it ends up on
        // the jaltavex classpath.
        return theClasspath.createPath();
    }

    public Path getClasspath() {
        return theClasspath;
    }

    /**
     * Allow the use of the failonerror command (defaults to true)
     *
     * @param fail true indicates that an exception is fired - which will stop
     * the ant build - should an Exception occurr, while using the given
     * class.
     */
    public void setFailonerror(boolean fail){
    failOnError=fail;
    }

    /**
     * Allow the use of the failIfNotSerializable command (defaults to true)
     *
     * @param fail true indicates that an exception is thrown - which will stop
     * the ant build - should a class be generated where the given class doesn't
     * implement java.io.Serializable.
     */
    public void setFailifnotserializable(boolean fail){
        this.failIfNotSerializable = fail;
    }



    /**
     * Executes the task.
     */
    public void execute() throws BuildException {
        // processClassnames appends to theJaltavexClasses; the contains check in
        // addConfiguredSerializableclass keeps repeated names out.
        super.execute();
      processClassnames();


      // Work on a copy: removing the '!' classes here must not shrink theJaltavexClasses, which
      // storeProperties writes out.
      List classnamesList = new ArrayList(this.theJaltavexClasses);
      List possNotSerClassnamesList = new ArrayList();

        // Also empty when every name was '!'-marked without tryToCompileAllClasses and
        // failIfNotSerializable is false.
        if (classnamesList.isEmpty()) {
            String msg = "The serializableclass attribute is required.";
            throw new BuildException(msg, getLocation());
        }

        if (tryToCompileAllClasses) {
            Iterator iter = classnamesList.iterator();
            while (iter.hasNext()) {
                SerializableClass cur = (SerializableClass)iter.next();
                if (cur.mayNotBeSerializable) {
                    possNotSerClassnamesList.add(cur);
                    iter.remove();
                 }
            }
        }

        // Try to compile all 'directly Serializable' classes in one 'serialver' call
        StringBuffer errors = null;
        if (classnamesList.size() > 0) {
             errors = processClasses(classnamesList);
        }

        // Any classes which 'may' not be Serializable will be tested one at a time
        if (tryToCompileAllClasses && possNotSerClassnamesList.size() > 0) {
            Iterator iter = possNotSerClassnamesList.iterator();
            // One reused single-element list, so each probe runs alone and a non-serializable
            // class fails only its own serialver run.
            List singleClassList = new ArrayList(1);
            while (iter.hasNext()) {
                singleClassList.add(iter.next());
                StringBuffer moreErrors = processClasses(singleClassList);
                singleClassList.clear();
                if (moreErrors != null) {
                    if (errors == null) {
                        // Sized for the first batch of messages; later appends grow it.
                        errors = new StringBuffer(moreErrors.length());
                    }
                    errors.append(moreErrors);
                }
            }
        }

        // Throwing an Exception if we've accumulated any error messages
        if (errors != null) {
            // Collected "not Serializable" messages stop the build only when failIfNotSerializable
            // is set; otherwise they are logged at verbose level.
            if (failIfNotSerializable) {
                throw new BuildException(errors.toString());
            } else {
                log(errors.toString(), Project.MSG_VERBOSE);
            }
        }

    }


    /**
     * Try to compile these classes using 'serialver'
     *
     * @param classnamesList List of class names (or complex Objects containing
     * Class names) to compile
     *
     * @return StringBuffer containing error log messages (if any)
     *
     * @throws BuildException
     */
    public StringBuffer processClasses(List classnamesList) throws BuildException {
        StringBuffer errorsSb = null;
        try{

            // prepare serialver exec file
            String executable = JavaEnvUtils.getJdkExecutable("serialver");
            Commandline  cmdExec = new Commandline();
            // set executable name
            cmdExec.setExecutable(executable);

            // add classpath
            Path classpath = getClasspath();

            // -classpath is passed only when a classpath was configured.
            if (classpath != null && JavaEnvUtils.getJavaVersion() != "1.1") {
                cmdExec.createArgument().setValue("-classpath");
                cmdExec.createArgument().setPath(classpath);
            }

            // add all classnames
            Iterator iterArgs = classnamesList.iterator();
            while (iterArgs.hasNext()) {
                SerializableClass tmpSerializable = (SerializableClass)iterArgs.next();
                log("Add: "+tmpSerializable.getClassname(), Project.MSG_VERBOSE);
                cmdExec.createArgument().setValue(tmpSerializable.getClassname());
            }

            // create buffers for out and error-messages
            ByteArrayOutputStream baosOut = new ByteArrayOutputStream();
            ByteArrayOutputStream baosErr = new ByteArrayOutputStream();

            // create new serialver exec
            Execute exe = new Execute(new PumpStreamHandler(baosOut,baosErr));
            exe.setAntRun(getProject());

            // disable worker directory! Cause the name of the classes is used,
            // not the file-name.
            exe.setWorkingDirectory(null);

            // set exec commands
            try {
                exe.setCommandline(cmdExec.getCommandline());

                // finally execute command
                int ret = exe.execute();

                // show return value is an error!
                if (ret != 0) {
                    // True only while probing a lone '!'-marked class under
                    // tryToCompileAllClasses, which is the one-at-a-time run that execute makes
                    // for such classes.
                    boolean secretlyTryingClass = tryToCompileAllClasses && 1 == classnamesList.size() && ((SerializableClass)classnamesList.get(0)).mayNotBeSerializable;
                    boolean aSerializableError = 0 <= baosErr.toString().indexOf("is not Serializable");

                    // Ignoring 'not-Serializable class exceptions'
                    if (!aSerializableError
                        || !secretlyTryingClass
                        && (secretlyTryingClass && (failIfNotSerializable == true))) {
                        // Setting new error message and throwing new BuildException
                        String msg = "jaltavex has returned " + ret
                                     + ": " + baosErr.toString();
                        throw new BuildException(msg, getLocation());
                    } else {
                        // A failure whose stderr lacks "is not Serializable" has already been
                        // thrown above; one that contains it is collected here and returned, and
                        // execute decides whether to fail.
                        if (errorsSb == null) {
                            errorsSb = new StringBuffer();
                        }
                        // A new error occurred
                        String error = baosErr.toString();

                        // Each collected entry reads as the exit code, ": ", then serialver's
                        // stderr.
                        errorsSb.append(ret);
                        errorsSb.append(": ");
                        errorsSb.append(error);
                    }
                }
            } catch (IOException e) {
                // catch io exception
                String msg = "jaltavex failed.";
                throw new BuildException(msg, e, getLocation());
            }

            // log the out-messages
            String result = baosOut.toString();
            log(result, Project.MSG_VERBOSE);

            // Checking result - to create serialUID
        Iterator iterResult = classnamesList.iterator();
            while (iterResult.hasNext()) {
                SerializableClass tmpSerializable = (SerializableClass)iterResult.next();
                String classname = tmpSerializable.getClassname();

                boolean secretlyTryingClass = tryToCompileAllClasses && tmpSerializable.mayNotBeSerializable;

                // Searching for interesting part in the result string
                int indexLine = result.indexOf(classname + ":");
                if (indexLine < 0) {
                    // A probed class that is not Serializable yields no output line, so its
                    // absence is expected and not logged.
                    if (!secretlyTryingClass) {
                        log(classname + " is not found in the 'jaltavex' result.", Project.MSG_ERR);
                    }
                    continue;
                }

                int indexEnd = result.indexOf(";",indexLine);
                String line = null;

                if (indexEnd < 0) {
                    line = result.substring(indexLine);
                } else {
                    line = result.substring(indexLine, indexEnd + 1);
                }
                tmpSerializable.setSerialUID(line);
            }

            // Properties are stored after every batch, not once at the end, so each one-class
            // probe rewrites the property.
            try {
                storeProperties();
            } catch (Exception e) {
                throw new BuildException (e);
            }
        } catch (BuildException be) {
            if (failOnError) {
                throw be;
            } else {
                log (be.getMessage(),Project.MSG_ERR);
            }
        }

        return errorsSb;

    }

    /**
     * Sets classnames attribute
     *
     * @param classnames value to set classnames to
     */
    public void setSerializableclass(String classnames) {
        this.classnames = classnames;
    }

    /**
     * Dealing with a classnames String, which is delimited by ','
     * containing either simple classnames, and/or classnames (prefixed by '!'
     * signalling that the class probably isn't Serializable)
     *
     * Any classnames which "may not" be serializable are tested one at a time -
     * to avoid the loss of the lot if they don't implement Serializable/Externalizable
     *
     */
    private void processClassnames() {
        // Null yields no tokens, so execute then fails with "attribute is required".
        if (classnames == null) {
            classnames = "";
        }

        StringTokenizer tokenizer = new StringTokenizer(classnames, ",");

        StringBuilder errorsSb = new StringBuilder();
        boolean errorsLogged = false;

        while (tokenizer.hasMoreTokens()) {
            String tmpClassname = tokenizer.nextToken().trim();

            // Here a '!' anywhere in the name excludes it, and all '!' are stripped for the
            // message. addConfiguredSerializableclass only looks at a leading '!'.
            if (tmpClassname.indexOf("!") >= 0 && !tryToCompileAllClasses) {
                // Not adding any 'not-Serializable' classes to the list to compile
                errorsSb.append("Class Not Serializable - ");
                errorsSb.append(tmpClassname.replaceAll("!", ""));
                errorsSb.append("\n");

                errorsLogged = true;
                continue;
            }

            addConfiguredSerializableclass(new SerializableClass(tmpClassname));
        }

        if (errorsLogged) {
            errorsSb.append("\n");
            errorsSb.append("N.B. These classes were just tested to see if they directly implemented Serializable");
            errorsSb.append("\n");
            errorsSb.append("re-running with tryToCompileAllClasses=true will detect any classes Serializable by inheritance");

            // Fails before serialver runs at all, listing every excluded class.
            if (failIfNotSerializable) {
                errorsSb.append("\n");
                errorsSb.append("Set failIfNotSerializable=false if you don't want to automatically fail should a");
                errorsSb.append("class that isn't Serializable be found");
                errorsSb.append("\n");
                errorsSb.append("re-running with tryToCompileAllClasses=true will detect any classes Serializable by inheritance");
                throw new BuildException(errorsSb.toString());
            } else {
                log(errorsSb.toString(), Project.MSG_WARN);
            }
        }
    }

    /**
     * Add a classname-parameter
     *
     * @param serClass class to be added to the list of classes to check
     */
    public void addConfiguredSerializableclass(SerializableClass serClass) {
        // Only a leading '!' marks a class as possibly not Serializable.
        boolean possNotSer = serClass.getClassname().indexOf('!') == 0;

        // Without tryToCompileAllClasses, a '!'-marked class is dropped without a message.
        if (tryToCompileAllClasses || !possNotSer) {
            if (possNotSer) {
                serClass.setClassname(serClass.getClassname().substring(1));
                serClass.mayNotBeSerializable = true;
            }

            // contains relies on equals, and so on compareTo: same package and simple name counts
            // as a duplicate.
            if (!theJaltavexClasses.contains(serClass)) {
                theJaltavexClasses.add(serClass);
            }
        }

    }

    /**
     * A single parameter-object
     * implements comparable to be able to by sorted.
     */
    public static class SerializableClass implements Comparable{

        /** Classname to use when creating serialUID */
        private String theClassname;

        /** Calculated serialUID, or null if not yet calculated */
        private String theSerialUID;

        /** Indicates the class <i>may</i> not be Serializable, and should be tested
         *  separately from other classes
         */
        public boolean mayNotBeSerializable;

        /** Constructor */
        public SerializableClass() {
            super();
            theClassname = null;
            theSerialUID = null;
        }

        public SerializableClass(String classname) {
            super();
            // A null name throws NullPointerException at trim.
            theClassname = classname.trim();
        }


        public void setClassname(String classname) {
            int genericsStart = classname.indexOf("<");

            // dropping any 'generics' (and everything else)
            int endClassname = genericsStart > 0 ? genericsStart : classname.length();

            theClassname = classname.substring(0, endClassname);

            // The leading '!' is checked after the generics cut and then removed.
            if (theClassname.indexOf("!") == 0) {
                theClassname = theClassname.substring(1);
                mayNotBeSerializable = true;
        }
        }

        public String getClassname() {
            return theClassname;
        }

        /**
         * Setting SerialUID based on Serial-calculation
         *
         * @param serialUID Example for serialUID: "serialUID = 3877639211;"
         */
        public void setSerialUID(String serialUID) {
            // Reset first, so a line without both '=' and ';' leaves the UID null.
            theSerialUID=null;

            if ((serialUID != null) && (serialUID.length() > 0)) {
                // anything like: = 1235435342; -> but no "long serialVersionUID = "
                int indexStart = serialUID.indexOf("=");
                int indexEnd = serialUID.indexOf(";");

                // Example: "serialUID = 3877639211;" gives "3877639211". Getting a UID also clears
                // mayNotBeSerializable.
                if (indexStart > -1 && indexEnd > -1) {
                    theSerialUID = serialUID.substring(indexStart+1,indexEnd).trim();
                    mayNotBeSerializable = false;
                }
            }
        }


        public String getSerialUID() {
            return theSerialUID;
        }

        public String getSerialUIDLineCode() {
            String result = null;
            if (theSerialUID != null) {
              result = "private static final long serialVersionUID = "+theSerialUID+";";
            }
            return result;
        }

        public String toString() {
            return getClassname()+"="+getSerialUID();
        }

        public boolean equals(Object o) {
             return compareTo(o) == 0;
        }


        /**
         * Method to compare SerializableClass-Elements
         *
         * @return a negative integer, zero, or a positive integer as this object is less than,
         *  equal to, or greater than the specified object.
         *
         */
        public int compareTo(Object o){
             int result = 0;
            if(this == o)
                    return result;
            if(o == null || !(o instanceof SerializableClass))
                    return -1;

            SerializableClass tmpSerClass = (SerializableClass)o;

            // Orders by package, then by simple name. A non-SerializableClass argument always
            // compares as -1.
            if(getClassname() != null){
                result = result + getPackage().compareTo(tmpSerClass.getPackage());
                if(result == 0)
                      result = result + getSimpleClassname().compareTo(tmpSerClass.getSimpleClassname());
            }else
              if(tmpSerClass.getClassname() != null){
                  result = result + tmpSerClass.getPackage().compareTo(getPackage());
                  if(result == 0)
                    result = result + tmpSerClass.getSimpleClassname().compareTo(getSimpleClassname());

              }

             return result;
        }

        private String getSimpleClassname(){
            int ind;
            if((ind = getClassname().lastIndexOf('.')) < 0)
                return getClassname();
            else
                return getClassname().substring(ind);
        }

        private String getPackage(){
            int ind;
            // A class in the default package has package "", so it sorts before packaged classes.
            if((ind = getClassname().lastIndexOf('.')) < 0)
                return "";
            else
                return getClassname().substring(0,ind);
        }


    }

    /**
     * Properties-format representation of the calculated serialUIDs
     *
     * @return properties representation String of the serialUIDs
     */
    private String getJaltaVexProperties(){
        // Sorts the task's own list in place.
        Collections.sort(theJaltavexClasses);
        Iterator iter = theJaltavexClasses.listIterator();

        // Capacity estimate of about 50 characters per class.
        StringBuffer sb = new StringBuffer(theJaltavexClasses.size() * 50);
        // Two comment lines, "#jaltavex" and "#" plus the current date, head the properties text.
        sb.append("#jaltavex");
        sb.append('\n');
        sb.append('#');
        sb.append(new Date());
        sb.append('\n');


        // Writing each classname / serialUID in individual Lines
        while(iter.hasNext()) {
            SerializableClass tmpSerializable = (SerializableClass)iter.next();
            String suid = tmpSerializable.getSerialUID();
            // Ignoring any class with no serialUID
            if (suid != null) {
                sb.append(tmpSerializable.getClassname());
                sb.append('=');
                sb.append(suid);
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Sets the property name for the jaltavex version.
     * @param property The property to set.
     */
    public void setProperty(String property) {
        theProperty = property;
    }


    /**
     * method stores Properties and everything that belongs to it.
     */
    private void storeProperties() throws IOException {
        String resultProperty = theProperty;

        // Without a project, or without a property name, nothing is stored.
        if (getProject() != null) {
            if (resultProperty != null) {
                // check if property should be set anyway
                String oldValue = getProject().getProperty(resultProperty);
                // setNewProperty is used only while the property is unset. Otherwise setProperty
                // overwrites it, so each processClasses call in one execute replaces the value
                // with the list stored so far.
                if (oldValue == null) {
                    getProject().setNewProperty(resultProperty, getJaltaVexProperties());
                } else {
                    getProject().setProperty(resultProperty, getJaltaVexProperties());
                }
            }
        }
    }

    public void setTryToCompileAllClasses(boolean tryToCompileAllClasses) {
        this.tryToCompileAllClasses = tryToCompileAllClasses;
    }
}
