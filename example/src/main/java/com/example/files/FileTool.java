/*
 * A command-line tool with two subcommands: list reports how many entries a folder holds and then
 * prints them, and show prints a text file. Picocli fills each subcommand's Path field from the
 * arguments before calling call, whose 0 becomes the exit code; failures leave as exceptions.
 */
package com.example.files;

import hydraulic.app.Application;
import hydraulic.types.printables.Notice;
import hydraulic.utils.error.ExtendedNoSuchFileException;
import picocli.CommandLine;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

/// An example application: the framework generates FileToolApplication from this class.
@Application.Generate(description = "Looks at files.", version = "1.0", stdOutIsForHumans = true)
@CommandLine.Command(subcommands = {FileTool.ListCommand.class, FileTool.ShowCommand.class})
public class FileTool {
    @CommandLine.Command(name = "list", description = "Lists the entries of a folder.")
    public static class ListCommand implements Callable<Integer> {
        /**
         * Without an argument the working directory is listed.
         */
        @CommandLine.Parameters(defaultValue = ".", paramLabel = "FOLDER")
        Path folder;

        @Override
        public Integer call() throws Exception {
            // The stream keeps the directory open until closed, hence try-with-resources; a path
            // that is not a directory throws NotDirectoryException.
            try (Stream<Path> entries = Files.list(folder)) {
                var list = entries.toList();
                System.out.println(new Notice.Info(list.size() + " entries in " + folder.toAbsolutePath().normalize()));
                System.out.println(list);
            }
            return 0;
        }
    }

    @CommandLine.Command(name = "show", description = "Prints a text file.")
    public static class ShowCommand implements Callable<Integer> {
        @CommandLine.Parameters(paramLabel = "FILE")
        Path file;

        @Override
        public Integer call() throws Exception {
            // Checked first so that a missing file fails with hints, such as the nearest folder
            // that exists.
            if (!Files.exists(file)) {
                throw new ExtendedNoSuchFileException(file);
            }
            System.out.print(Files.readString(file));
            return 0;
        }
    }
}
