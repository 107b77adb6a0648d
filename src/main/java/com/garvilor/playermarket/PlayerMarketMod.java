/*
 * Wires a server-side player market into Fabric's lifecycle, networking and command systems. At
 * mod init it loads config, runs invariant checks and registers payload types. It then hooks
 * server start, save, stop, tick, join and disconnect events to MarketState. Each client
 * MarketActionPayload is moved to the server thread, throttled per player, and routed by its
 * action to a MarketState operation. The result is answered with sendSync. A /market command tree
 * covers open, sell and claim from chat, plus admin subcommands that need gamemaster permission,
 * and the packet and command paths share one throttle map.
 */
package com.garvilor.playermarket;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.garvilor.playermarket.MarketState.ActionResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerMarketMod implements ModInitializer {
	public static final String MOD_ID = "playermarket";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * Maps a player UUID to the wall-clock milliseconds of that player's last accepted action.
	 * Packet work is moved onto the server thread with execute before allowAction reads or writes
	 * this map.
	 */
	private static final Map<UUID, Long> LAST_ACTION_MS = new HashMap<>();

	// Per-player throttle: at most one market action every 150 ms.
	private static boolean allowAction(ServerPlayer player) {
		// Only accepted calls store a timestamp, so rejected spam never extends the lockout.
		// Example: accepted at 1000, a call at 1100 is rejected (100 < 150), and a call at 1160 is
		// accepted. A player with no entry compares against 0, so the first action passes.
		long now = System.currentTimeMillis();
		long prev = LAST_ACTION_MS.getOrDefault(player.getUUID(), 0L);
		if (now - prev < 150L) {
			return false;
		}
		LAST_ACTION_MS.put(player.getUUID(), now);
		return true;
	}

	@Override
	public void onInitialize() {
		// Payload types are registered here before the receiver below is registered against
		// MarketActionPayload.TYPE, an order Fabric networking expects.
		// The self-checks expect the default tax and blacklist, so they run before the config file
		// is loaded; a server configured with other values still starts.
		MarketEconomy.verifyInvariants();
		MarketConfig.load();
		MarketPayloads.verifyCodecInvariants();
		MarketPayloads.register();

		// State is loaded once the server has started and saved on world saves only when dirty. It
		// is also saved unconditionally while stopping, so changes made after the last autosave
		// still reach disk.
		ServerLifecycleEvents.SERVER_STARTED.register(MarketState::load);
		ServerLifecycleEvents.AFTER_SAVE.register((server, flush, force) -> MarketState.saveIfDirty(server));
		ServerLifecycleEvents.SERVER_STOPPING.register(MarketState::save);
		ServerTickEvents.END_SERVER_TICK.register(MarketState::tick);
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> MarketState.onPlayerJoin(handler.player));
		// Removing the entry keeps the map from growing with every player ever seen, and a
		// rejoining player starts unthrottled.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// Drop the per-player action throttle entry.
			LAST_ACTION_MS.remove(handler.player.getUUID());
			MarketState.onPlayerDisconnect(handler.player, server);
		});

		ServerPlayNetworking.registerGlobalReceiver(MarketPayloads.MarketActionPayload.TYPE, (payload, context) -> {
			// The handler does not touch game state directly; execute queues the work on the
			// server thread, where MarketState, inventories and the throttle map are used.
			context.server().execute(() -> {
				ServerPlayer player = context.player();
				// A throttled request is dropped with no sync or message back to the client.
				if (!allowAction(player)) {
					return;
				}
				// The payload fields are reused per action: aux is the query for OPEN/REFRESH, a
				// quantity string for SELL_SLOT, and the argument to buyKit or createBuyOrder.
				// OPEN and REFRESH differ only in the last flag passed to sendSync.
				switch (payload.action()) {
					case OPEN -> {
						MarketState.updatePlayerQuery(player, payload.aux(), payload.slotIndex());
						MarketState.sendSync(player, "", true, true);
					}
					case REFRESH -> {
						MarketState.updatePlayerQuery(player, payload.aux(), payload.slotIndex());
						MarketState.sendSync(player, "", true, false);
					}
					case BUY -> {
						ActionResult res = MarketState.buyListing(player, payload.targetId(), payload.price());
						MarketState.sendSync(player, res.message(), res.success(), false);
					}
					case CANCEL -> {
						ActionResult res = MarketState.cancelListing(player, payload.targetId());
						MarketState.sendSync(player, res.message(), res.success(), false);
					}
					case SELL_SLOT -> {
						// reqQty stays 0 when aux is null, empty or not an integer. For example, "
						// 5 " trims to 5 while "abc" leaves 0. This is the same 0 that /market
						// sell passes.
						int reqQty = 0;
						if (payload.aux() != null && !payload.aux().isEmpty()) {
							try { reqQty = Integer.parseInt(payload.aux().trim()); }
							catch (NumberFormatException ignored) {}
						}
						ActionResult res = MarketState.listFromSlot(player, payload.slotIndex(), payload.price(), reqQty);
						MarketState.sendSync(player, res.message(), res.success(), false);
					}
					case CLAIM_ALL -> {
						ActionResult res = MarketState.claimAll(player);
						MarketState.sendSync(player, res.message(), res.success(), false);
					}
					case BUY_KIT -> {
						ActionResult res = MarketState.buyKit(player, payload.aux(), payload.price());
						MarketState.sendSync(player, res.message(), res.success(), false);
					}
					case CREATE_BUY_ORDER -> {
						ActionResult res = MarketState.createBuyOrder(player, payload.aux(), payload.slotIndex(), payload.price());
						MarketState.sendSync(player, res.message(), res.success(), false);
					}
					case FILL_BUY_ORDER -> {
						ActionResult res = MarketState.fillBuyOrder(player, payload.targetId(), payload.slotIndex(), payload.price());
						MarketState.sendSync(player, res.message(), res.success(), false);
					}
					case CANCEL_BUY_ORDER -> {
						ActionResult res = MarketState.cancelBuyOrder(player, payload.targetId());
						MarketState.sendSync(player, res.message(), res.success(), false);
					}
					// Action values without a case are ignored silently, with no reply sent.
					default -> {
					}
				}
			});
		});

		// ── Slash Commands ──────────────────────────────────────────────
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {

			// /market — open AH; /market sell <price> — sell held item; /market claim — claim all
			dispatcher.register(Commands.literal("market")
				.executes(ctx -> {
					// getPlayerOrException throws for non-player sources such as the console, so
					// these player subcommands fail there. The bare command only sends a sync with
					// the open flag set.
					ServerPlayer player = ctx.getSource().getPlayerOrException();
					if (!allowAction(player)) return 0;
					MarketState.sendSync(player, "", true, true);
					return 1;
				})
				.then(Commands.literal("sell")
					.then(Commands.argument("price", IntegerArgumentType.integer(1, MarketEconomy.MAX_LISTING_PRICE))
						.executes(ctx -> {
							// Brigadier has already enforced the 1..99999 range on price before
							// this lambda runs.
							ServerPlayer player = ctx.getSource().getPlayerOrException();
							if (!allowAction(player)) return 0;
							int price = IntegerArgumentType.getInteger(ctx, "price");
							// Lists from whatever hotbar slot the player currently has selected,
							// with no explicit quantity.
							int slot = player.getInventory().getSelectedSlot();
							ActionResult res = MarketState.listFromSlot(player, slot, price, 0);
							// Command results go to chat rather than through sendSync: green on
							// success, red on failure.
							player.sendSystemMessage(Component.literal("[Market] " + res.message())
								.withStyle(res.success() ? ChatFormatting.GREEN : ChatFormatting.RED));
							return res.success() ? 1 : 0;
						})))
				.then(Commands.literal("claim")
					.executes(ctx -> {
						ServerPlayer player = ctx.getSource().getPlayerOrException();
						if (!allowAction(player)) return 0;
						ActionResult res = MarketState.claimAll(player);
						player.sendSystemMessage(Component.literal("[Market] " + res.message())
							.withStyle(res.success() ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
						return res.success() ? 1 : 0;
					}))
				.then(Commands.literal("admin")
					.requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
					.then(Commands.literal("freeze").executes(ctx -> {
						ActionResult res = MarketState.adminToggleFreeze(ctx.getSource().getTextName());
						// Passing true to sendSuccess also broadcasts the message to other
						// operators; inspect and history pass false, so only the caller sees them.
						ctx.getSource().sendSuccess(() -> Component.literal("[Market Admin] " + res.message()), true);
						return 1;
					}))
					.then(Commands.literal("reload").executes(ctx -> {
						ActionResult res = MarketState.adminReloadConfig(ctx.getSource().getTextName());
						ctx.getSource().sendSuccess(() -> Component.literal("[Market Admin] " + res.message()), true);
						return 1;
					}))
					.then(Commands.literal("inspect").executes(ctx -> {
						// Read-only, so it returns 1 unconditionally and is not broadcast.
						ctx.getSource().sendSuccess(() -> Component.literal("[Market Admin] " + MarketState.adminInspectSummary()), false);
						return 1;
					}))
					.then(Commands.literal("history")
						.executes(ctx -> sendHistory(ctx.getSource(), "", 10))
						.then(Commands.argument("filter", StringArgumentType.word())
							.executes(ctx -> sendHistory(ctx.getSource(), StringArgumentType.getString(ctx, "filter"), 10))
							.then(Commands.argument("limit", IntegerArgumentType.integer(1, 20))
								.executes(ctx -> sendHistory(ctx.getSource(), StringArgumentType.getString(ctx, "filter"), IntegerArgumentType.getInteger(ctx, "limit"))))))
					.then(Commands.literal("remove")
						.then(Commands.argument("listingId", StringArgumentType.word())
							.executes(ctx -> {
								// UUID.fromString throws IllegalArgumentException on malformed
								// text, which is caught to report the bad token instead of failing
								// the command.
								String raw = StringArgumentType.getString(ctx, "listingId");
								try {
									UUID id = UUID.fromString(raw);
									ActionResult res = MarketState.adminRemoveListing(ctx.getSource().getTextName(), id);
									ctx.getSource().sendSuccess(() -> Component.literal("[Market Admin] " + res.message()), true);
									// Unlike ban, unban and purge-user, this path returns 0 when
									// MarketState reports failure.
									return res.success() ? 1 : 0;
								} catch (IllegalArgumentException ex) {
									ctx.getSource().sendFailure(Component.literal("[Market Admin] Invalid UUID: " + raw));
									return 0;
								}
							})))
					.then(Commands.literal("ban")
						.then(Commands.argument("target", StringArgumentType.word())
							.executes(ctx -> {
								String tok = StringArgumentType.getString(ctx, "target");
								// A null result means the token matched no online player and did
								// not parse as a UUID.
								ResolvedTarget t = resolveAdminTarget(ctx.getSource(), tok);
								if (t == null) {
									ctx.getSource().sendFailure(Component.literal("[Market Admin] Player not online & not a UUID: " + tok));
									return 0;
								}
								ActionResult res = MarketState.adminSetBan(ctx.getSource().getTextName(), t.id, t.name, true);
								ctx.getSource().sendSuccess(() -> Component.literal("[Market Admin] " + res.message()), true);
								// Returns 1 even when res reports failure; the message still
								// carries the outcome.
								return 1;
							})))
					.then(Commands.literal("unban")
						.then(Commands.argument("target", StringArgumentType.word())
							.executes(ctx -> {
								String tok = StringArgumentType.getString(ctx, "target");
								ResolvedTarget t = resolveAdminTarget(ctx.getSource(), tok);
								if (t == null) {
									ctx.getSource().sendFailure(Component.literal("[Market Admin] Player not online & not a UUID: " + tok));
									return 0;
								}
								ActionResult res = MarketState.adminSetBan(ctx.getSource().getTextName(), t.id, t.name, false);
								ctx.getSource().sendSuccess(() -> Component.literal("[Market Admin] " + res.message()), true);
								return 1;
							})))
					.then(Commands.literal("purge-user")
						.then(Commands.argument("target", StringArgumentType.word())
							.executes(ctx -> {
								String tok = StringArgumentType.getString(ctx, "target");
								ResolvedTarget t = resolveAdminTarget(ctx.getSource(), tok);
								if (t == null) {
									ctx.getSource().sendFailure(Component.literal("[Market Admin] Player not online & not a UUID: " + tok));
									return 0;
								}
								ActionResult res = MarketState.adminPurgeUser(ctx.getSource().getTextName(), t.id, t.name);
								ctx.getSource().sendSuccess(() -> Component.literal("[Market Admin] " + res.message()), true);
								return 1;
							}))))); // end: /market

		});

		LOGGER.info("Player Market initialized.");
	}

	/**
	 * History defaults to an empty filter and a limit of 10, and the command argument caps limit
	 * at 20. The header reports rows.size(), which may be smaller than the limit, and each row is
	 * sent as its own gray message.
	 */
	private static int sendHistory(CommandSourceStack src, String filter, int limit) {
		List<String> rows = MarketState.adminReadAuditHistory(filter, limit);
		src.sendSuccess(() -> Component.literal("[Market Audit] Last " + rows.size() + " entr(y/ies):").withStyle(ChatFormatting.GOLD), false);
		for (String line : rows) {
			src.sendSuccess(() -> Component.literal("  " + line).withStyle(ChatFormatting.GRAY), false);
		}
		return 1;
	}

	/**
	 * name holds the player's current name when online, otherwise the raw UUID token that was
	 * typed.
	 */
	private record ResolvedTarget(UUID id, String name) {}

	// Resolves an online player by name, otherwise parses the token as a UUID.
	private static ResolvedTarget resolveAdminTarget(CommandSourceStack src, String token) {
		// The online-name lookup is tried first, so a token that is also a valid UUID string falls
		// through to parsing only when no online player has that name. The UUID fallback lets
		// admins act on offline players.
		ServerPlayer online = src.getServer().getPlayerList().getPlayerByName(token);
		if (online != null) {
			return new ResolvedTarget(online.getUUID(), online.getName().getString());
		}
		try {
			return new ResolvedTarget(UUID.fromString(token), token);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}
}
