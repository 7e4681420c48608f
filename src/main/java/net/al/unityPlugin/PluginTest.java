/*
 * Declares an empty public class with no members.
 */
package net.al.unityPlugin;

public class PluginTest {
}
