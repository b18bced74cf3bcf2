/*
 * Picks a job from the first command-line argument and forwards the remaining arguments to it. A
 * command that reads rest[0] needs that argument, or the array access throws; an unknown or
 * missing command prints the usage line.
 */
package example;

import java.util.Arrays;

/**
 * The host example: does the host's part of each job on the stand-in host and prints what the pages
 * recorded and what the store holds. One command per job, see the README.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        String command = args.length > 0 ? args[0] : "";
        // Drops the command: "import a.xlsx serial" gives rest = [a.xlsx, serial], so rest[1] is
        // the mode.
        String[] rest = args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : new String[0];
        switch (command) {
            case "newtemplate":
                TemplatePages.newTemplate();
                break;
            case "gentype":
                TemplatePages.genType();
                break;
            case "fieldstyle":
                TemplatePages.fieldStyle();
                break;
            case "sample":
                ImportJob.sample(rest[0]);
                break;
            case "import":
                // The optional second argument is the mode; null opens the start page without the
                // mode-choice plug-in.
                ImportJob.run(rest[0], rest.length > 1 ? rest[1] : null);
                break;
            case "plugin":
                PluginJob.run(rest);
                break;
            case "types":
                ImportTypesJob.run(rest[0], rest.length > 1 ? rest[1] : null);
                break;
            case "testops":
                ImportTypesJob.testOps();
                break;
            case "stop":
                TaskJob.stop();
                break;
            case "background":
                TaskJob.background();
                break;
            case "recover":
                TaskJob.recover();
                break;
            case "template":
                TemplateJob.template(rest[0]);
                break;
            case "datadown":
                TemplateJob.datadown(rest[0]);
                break;
            case "badfiles":
                TemplateJob.badFiles(rest[0]);
                break;
            default:
                System.out.println("usage: HostExample <command> [args], commands: see README.md");
        }
        // Ends the JVM once the job returns, whatever threads the host's work left running.
        System.exit(0);
    }
}
