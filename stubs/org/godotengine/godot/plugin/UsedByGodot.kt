// Stand-in for the Godot engine's annotation that marks the methods a game script may call.
package org.godotengine.godot.plugin

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class UsedByGodot
