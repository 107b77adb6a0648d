/*
 * Stand-in for Fabric's ClientModInitializer: the mod's "client" entrypoint.
 */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
