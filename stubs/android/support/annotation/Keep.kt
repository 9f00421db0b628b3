// Stand-in for the support library's @Keep annotation (android.support.annotation, whose 25.4.0 jar
// no registry serves); it only marks a class that shrinking must keep.
package android.support.annotation

@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.CONSTRUCTOR)
annotation class Keep
