/*
 * An annotation processor that generates, for each class annotated with Application.Generate, a
 * Java source file named after the class plus "Application" in the same package, by filling
 * placeholders in a bundled text template. process validates each annotated class, and
 * generateMainClass derives its names through calculateNames, filters template lines through
 * region stripping and processLine, applies the placeholder map and writes the source. The
 * returned class names then go to writeToolProviderSPIFile, which lists each generated class's
 * nested Tool class as a ToolProvider service. Usage problems are thrown as UsageError and turned
 * into compiler errors in process. The processing environment stored by init is used by every
 * later step.
 */
package hydraulic.app.impl

import com.google.common.net.InternetDomainName
import hydraulic.app.Application
import hydraulic.kotlin.utils.text.CasingStyle
import hydraulic.kotlin.utils.text.joinToLines
import hydraulic.kotlin.utils.text.toCasingStyle
import hydraulic.utils.os.OperatingSystemPaths
import java.io.IOException
import javax.annotation.processing.Completion
import javax.annotation.processing.ProcessingEnvironment
import javax.annotation.processing.Processor
import javax.annotation.processing.RoundEnvironment
import javax.lang.model.SourceVersion
import javax.lang.model.element.AnnotationMirror
import javax.lang.model.element.Element
import javax.lang.model.element.ElementKind
import javax.lang.model.element.ExecutableElement
import javax.lang.model.element.Modifier
import javax.lang.model.element.TypeElement
import javax.tools.Diagnostic
import javax.tools.StandardLocation

@Suppress("UNUSED")
class ApplicationCodeGenerator : Processor {
    /**
     * Assigned by init, which the compiler calls before process; because it is lateinit, reading
     * it earlier throws.
     */
    private lateinit var processingEnv: ProcessingEnvironment

    override fun getSupportedOptions(): Set<String> {
        return emptySet()
    }

    override fun getSupportedAnnotationTypes(): Set<String> {
        return setOf(Application.Generate::class.qualifiedName!!)
    }

    override fun getSupportedSourceVersion(): SourceVersion {
        return SourceVersion.latest()
    }

    /**
     * Every derived name for one annotated class, built by calculateNames and read by
     * generateMainClass and processLine. cliName holds the command name, and a null vendor makes
     * the generated code carry no vendor at all.
     */
    private data class AppNames(
        val displayName: String,
        val cliName: String,
        val vendor: String?,
        val description: String,
        val objectName: String,
        val version: String,
        val appPackage: String
    )

    override fun init(processingEnv: ProcessingEnvironment) {
        this.processingEnv = processingEnv
    }

    /**
     * Carries the offending element so that process can attach the error diagnostic to that class.
     */
    private class UsageError(val element: Element, message: String) : Exception(message)

    override fun process(
        annotations: MutableSet<out TypeElement>,
        roundEnv: RoundEnvironment
    ): Boolean {
        try {
            // Annotated elements that are not types are dropped by the next line without any
            // message.
            val annotatedElements = roundEnv.getElementsAnnotatedWith(Application.Generate::class.java)
            val typeElements = annotatedElements.filterIsInstance<TypeElement>()
            // Rounds with no annotated types write nothing and leave the annotation unclaimed.
            if (typeElements.isEmpty())
                return false

            // Classes are handled in order, and the first UsageError ends the loop. Later classes
            // then get no source, and the service file is not written in that round.
            val ourClassNames = typeElements.map { element ->
                if (element.kind != ElementKind.CLASS)
                    throw UsageError(element, "@Application.Generate can only be applied to classes.")
                if (Modifier.FINAL in element.modifiers)
                    throw UsageError(element, "@Application.Generate requires the class to be non-final.")

                val generateAnnotation = element.getAnnotationsByType(Application.Generate::class.java).single()
                generateMainClass(element, generateAnnotation)
            }

            // Register the generated classes with ToolProvider.
            writeToolProviderSPIFile(ourClassNames)

        } catch (e: UsageError) {
            // The diagnostic points at the element. Returning false leaves the annotation
            // unclaimed.
            processingEnv.messager.printMessage(Diagnostic.Kind.ERROR, e.message!! + System.lineSeparator(),
                e.element)
            return false
        }

        /**
         * Returning true claims the annotation once every class has generated.
         */
        return true
    }

    /** Creates (or appends to) the resource file telling ToolProvider about our classes */
    private fun writeToolProviderSPIFile(ourClassNames: List<String>) {
        // The file lists one provider class per line. Each generated class adds the binary name of
        // its nested Tool class, so "com.example.FooApplication" adds
        // "com.example.FooApplication$Tool".
        val fileName = "META-INF/services/java.util.spi.ToolProvider"
        // Any failure to read, including a missing file, gives an empty list. Lines already
        // present are kept, in order, ahead of the new ones.
        val existingEntries = runCatching {
            processingEnv.filer.getResource(StandardLocation.CLASS_OUTPUT, "", fileName).openReader(true).buffered().useLines { lines ->
                lines.toMutableList()
            }
        }.getOrDefault(mutableListOf()) // OK even if it doesn't exist

        // Append our newly generated ones.
        ourClassNames.forEach { className ->
            existingEntries += "$className\$Tool"
        }

        // Rewrite the file contents with our new data.
        processingEnv.filer.createResource(StandardLocation.CLASS_OUTPUT, "", fileName).openWriter().use { writer ->
            writer.write(existingEntries.joinToLines())
        }
    }

    // Generates the main class source by filling in a text template.
    private fun generateMainClass(appClass: TypeElement, generateAnnotation: Application.Generate): String {
        // The relative name resolves inside this class's own package, and a missing resource fails
        // here with a null-pointer error.
        val codegenTemplate = javaClass.getResourceAsStream("codegen-template")!!
        val lines = try {
            codegenTemplate.reader().buffered().readLines()
        } catch (e: IOException) {
            throw Exception("Unexpected failure to read resource file: $e from $codegenTemplate")
        }

        // A UsageError thrown here propagates out of this method to process.
        val names = calculateNames(appClass, generateAnnotation)

        // Decide how the app should be instantiated.
        val instantiateApp: String
        val objectFactory: String
        // With a static create method, the app object and the objects made through
        // CommandLine.IFactory both come from it. Otherwise the app is built with its no-argument
        // constructor, and the factory placeholder becomes the literal null.
        if (hasFactoryMethod(appClass)) {
            // requireNonNull makes a null from create(ObjectName.class) fail at startup with the
            // quoted message.
            instantiateApp =
                "java.util.Objects.requireNonNull(${appClass.qualifiedName}.create(${names.objectName}.class), \"Your static create method should support ${names.objectName}.class\");"
            // Create objects through the app's factory method, falling back to the default factory.
            objectFactory = """new CommandLine.IFactory() {
                @Override
                public <K> K create(Class<K> cls) throws Exception {
                    K obj = ${appClass.qualifiedName}.create(cls);
                    return obj != null ? obj : CommandLine.defaultFactory().create(cls);
                }
            }"""
        } else {
            instantiateApp = "new ${names.objectName}()"
            objectFactory = "null"
        }

        // Calculate version string.
        val versionStr = if (names.vendor != null) "${names.vendor} ${names.displayName} ${names.version}"
        else "${names.displayName} ${names.version}"

        // A blank URL becomes the Java literal null, not URI.create of an empty string.
        val bugReportURL = generateAnnotation.bugSubmissionURL.let { if (it.isNotBlank()) "URI.create(\"$it\")" else "null" }
        val crashReportURL = generateAnnotation.crashReportURL.let { if (it.isNotBlank()) "URI.create(\"$it\")" else "null" }

        // mapOf keeps insertion order, so replacements run top to bottom on each line. VENDOR_NAME
        // is matched with its quotes, so the template's literal becomes either a quoted vendor or
        // a bare null. Example: vendor "Example", display name "Foo Tool" and version "Dev" give
        // CLI_VERSION_STR "Example Foo Tool Dev".
        val replacements = mapOf(
            "SUPER_CLASS" to appClass.qualifiedName.toString(),
            "APP_OBJECT_NAME" to names.objectName,
            "CREATE_APP_OBJECT()" to instantiateApp,
            "APP_CLI_NAME" to names.cliName,
            "APP_DISPLAY_NAME" to names.displayName,
            "\"VENDOR_NAME\"" to (names.vendor?.let { "\"$it\"" } ?: "null"),
            "APP_VERSION" to names.version,
            "CLI_VERSION_STR" to versionStr,
            "OBJECT_FACTORY" to objectFactory,
            "BUG_SUBMISSION_URL" to bugReportURL,
            "CRASH_REPORT_URL" to crashReportURL,
            "STDOUT_IS_FOR_HUMANS" to generateAnnotation.stdOutIsForHumans.toString(),
        )

        // Template regions to drop when the app doesn't use the matching feature.
        val regionsToStrip = setOfNotNull(
            "pathToCache".takeIf { !generateAnnotation.usesCache },
            "pathToPersistentData".takeIf { !generateAnnotation.usesPrivateDataFiles })

        // Carry out find/replace for template placeholders
        val newFileLines = ArrayList<String>()
        // This is true between "// region X" and "// endregion X" for a stripped feature. With
        // usesCache false, everything from "// region pathToCache" to its endregion is dropped.
        var inRegionToRemove = false
        for (line in lines) {
            if (regionsToStrip.any { line.contains("// region $it") })
                inRegionToRemove = true
            if (regionsToStrip.any { line.contains("// endregion $it") })
                inRegionToRemove = false
            // Every region marker line is removed, including the markers of kept regions, so only
            // their content survives.
            if (line.contains("// region") || line.contains("// endregion"))
                continue
            if (inRegionToRemove)
                continue
            // processLine runs before the placeholder map, so package rewriting and description
            // handling see the raw template text.
            var newLine = processLine(line, names) ?: continue
            for ((before, after) in replacements) {
                newLine = newLine.replace(before, after)
            }
            newFileLines += newLine
        }

        // This takes the annotated class's package, so "com.example.Foo" yields
        // "com.example.FooApplication".
        val newClassName = names.appPackage + "." + names.objectName
        // Passing appClass marks it as the originating element of the generated file.
        processingEnv.filer.createSourceFile(newClassName, appClass).openWriter().use { writer ->
            writer.write(newFileLines.joinToLines())
        }
        // This name feeds the ToolProvider service entries.
        return newClassName
    }

    /**
     * Only methods declared on the class itself are checked, not inherited ones. Parameters and
     * return type are not inspected.
     */
    private fun hasFactoryMethod(appClass: TypeElement): Boolean =
        getMethods(appClass).any {
            // A method qualifies only if it is named "create" and is static.
            it.simpleName.contentEquals("create") && Modifier.STATIC in it.modifiers
        }

    /**
     * Runs line-by-line transformations on the template code.
     * If the line should be retained, returns it with any changes (null to remove the line).
     */
    private fun processLine(line: String, names: AppNames): String? {
        // This is an exact whole-line match, so the template's package line must read exactly like
        // this.
        if (line == "package hydraulic.app.impl.template;")
            return "package ${names.appPackage};"
        // REMOVE-LINE is checked first, so it wins over any placeholder on the same line.
        if (line.contains("REMOVE-LINE"))
            return null

        // Fill in the description. If there is none, the annotation's line is dropped and the
        // Metadata argument becomes null.
        if (line.contains("APP_DESCRIPTION"))
            // Newlines are escaped so the text stays on one Java source line.
            return if (names.description.isBlank()) line.takeIf { "description" !in it }?.replace("\"APP_DESCRIPTION\"", "null")
            else line.replace("APP_DESCRIPTION", names.description.replace("\n", "\\n"))

        // Drop the description heading when there is no description.
        if (line.contains("descriptionHeading"))
            // With a description, a descriptionHeading line is kept. Lines holding APP_DESCRIPTION
            // were already handled above.
            if (names.description.isBlank()) return null

        // Unmarked lines pass through unchanged; placeholders are replaced later by the caller.
        return line
    }

    private fun calculateNames(appClass: TypeElement, generateAnnotation: Application.Generate): AppNames {
        val name = appClass.simpleName

        // objectName appends "Application" to this name, so "FooApplication" would yield
        // "FooApplicationApplication".
        if (name.endsWith("Application"))
            throw UsageError(
                appClass,
                "Please use a name for your @Application.Generate class that doesn't end in 'Application'. That's what the generated code will use."
            )

        if (name.isEmpty())
            throw UsageError(appClass, "You may not annotated an anonymous class with @Application.Generate")

        // Grab the app display name
        val displayName =
            if (generateAnnotation.displayName.isNotBlank()) generateAnnotation.displayName
            else {
                // The '$' check applies only when the display name is derived from the class name.
                if ('$' in name) throw UsageError(
                    appClass,
                    "The class name $name is not suitable as an application name due to being an inner class, and none was explicitly specified."
                )
                name.toString().toCasingStyle(CasingStyle.NATURAL_TITLE_CASE)
            }
        val binaryName =
            generateAnnotation.cliName.takeIf { it.isNotBlank() }
                ?: OperatingSystemPaths.pathify(displayName)

        // The package of the class, also for a nested one. For example, "com.x.Foo" gives "com.x".
        val appPackage = processingEnv.elementUtils.getPackageOf(appClass).qualifiedName.toString()

        // A blank vendor is derived from the package, "-" gives null, and anything else is used as
        // given.
        val vendor = if (generateAnnotation.vendor.isNotBlank()) {
            // "-" is the magic marker that lets us fully null this out.
            generateAnnotation.vendor.takeIf { it != "-" }
        } else {
            // Calculate vendor from the package name.
            val vendor = calculateVendorFromPackageName(appPackage)
            // The match ignores case, so package "acme" with display name "Acme" gives no vendor.
            // This keeps the version string from repeating the same word.
            if (vendor != null && vendor.lowercase() != displayName.lowercase())
                vendor
            else
                null
        }

        val description = generateAnnotation.description

        val objectName = name.toString() + "Application"

        // A blank version becomes "Dev".
        val version = generateAnnotation.version.takeIf { it.isNotBlank() } ?: "Dev"

        return AppNames(displayName, binaryName, vendor, description, objectName, version, appPackage)
    }

    private fun calculateVendorFromPackageName(packageName: String?): String? {
        if (packageName == null)
            return null

        // A single-segment package such as "acme" gives "Acme".
        if (packageName.indexOf('.') == -1)
            return packageName.capitalizeFirst()

        // Package segments are reversed into a domain, so "com.example.tools" becomes
        // "tools.example.com".
        val domain = InternetDomainName.from(packageName.split('.').reversed().joinToString("."))
        // Under the public suffix "com", the top private domain is "example.com" and its first
        // part gives "Example". For "myorg.tools", reversed to "tools.myorg", no public suffix
        // applies, so the first package segment gives "Myorg".
        return if (domain.isUnderPublicSuffix) {
            domain.topPrivateDomain().parts().first().capitalizeFirst()
        } else {
            // Not under a public suffix. So it could be anything after its first component.
            packageName.substringBefore('.').capitalizeFirst()
        }
    }

    /**
     * The kind check keeps only methods, leaving out constructors, fields and nested types.
     */
    private fun getMethods(classElement: TypeElement) =
        classElement.enclosedElements.filter { it.kind === ElementKind.METHOD }.filterIsInstance<ExecutableElement>()

    override fun getCompletions(
        element: Element,
        annotation: AnnotationMirror,
        member: ExecutableElement,
        userText: String
    ): Iterable<Completion> {
        return listOf()
    }

    private fun String.capitalizeFirst(): String {
        return if (isNotEmpty()) {
            val first = this[0]
            // The first character is title-cased only if it is lowercase, so "example" becomes
            // "Example". An empty string is returned unchanged.
            val s = if (Character.isLowerCase(first)) first.titlecase() else first.toString()
            s + substring(1)
        } else this
    }
}
