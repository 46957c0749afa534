/*
 * Carries every Spell Master menu request from client to server in one fixed-layout message. The
 * static factories map each action's arguments onto the generic number, price and text fields.
 * encode and decode move those fields in the same order, and handle runs the matching
 * SpellMasterService call for the sending player on the main thread. Because what a field means
 * depends on the action, a factory, the decode order and the handle switch must be changed
 * together. An action byte outside the five constants is dropped without any reply.
 */
package com.calnotia.aylelrpgspells.network;

import com.calnotia.aylelrpgspells.handler.SpellMasterService;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Pacote unico e generico de acoes do menu do Spell Mestre.
 *
 * <pre>
 * byte      action;   // REQUEST_STATE / BUY_SLOT / TRANSMUTE / RANKING / FUSE
 * int       number;   // slots / slot / pagina / slot principal
 * long      price;    // preco / chance de sucesso (permille)
 * String    textA;    // livro / visao do ranking / item principal
 * String    textB;    // magia
 * String    textC;    // sourceId / source principal
 * String    textD;    // source do duplicado
 * int       numberB;  // slot do duplicado
 * int       numberC;  // tier alvo
 * </pre>
 *
 * O cliente so manda pedidos; a execucao fica no servidor.
 */
public class SpellMasterActionPacket {

    public static final byte REQUEST_STATE     = 0;
    public static final byte BUY_SLOT          = 1;
    public static final byte TRANSMUTE         = 2;
    public static final byte REQUEST_RANKING   = 3;
    public static final byte FUSE_BOOKS        = 4;

    /**
     * Length bound used by every text write in encode and every text read in decode. Both sides
     * share this constant, so changing it changes the wire format for client and server at once.
     */
    private static final int MAX_TEXT = 128;

    private final byte action;
    private final int number;
    private final long price;
    private final String textA;
    private final String textB;
    private final String textC;
    private final String textD;
    private final int numberB;
    private final int numberC;

    public SpellMasterActionPacket(byte action, int number, long price, String textA, String textB) {
        this(action, number, price, textA, textB, "");
    }

    public SpellMasterActionPacket(byte action, int number, long price, String textA, String textB, String textC) {
        // The shorter constructors fill textD with an empty string and numberB and numberC with
        // zero. These are the fields that only FUSE_BOOKS uses.
        this(action, number, price, textA, textB, textC, "", 0, 0);
    }

    /**
     * Null texts become empty strings, so encode always has a string to write. Numeric fields are
     * stored exactly as given.
     */
    public SpellMasterActionPacket(byte action, int number, long price, String textA, String textB, String textC,
                                   String textD, int numberB, int numberC) {
        this.action = action;
        this.number = number;
        this.price = price;
        this.textA = textA != null ? textA : "";
        this.textB = textB != null ? textB : "";
        this.textC = textC != null ? textC : "";
        this.textD = textD != null ? textD : "";
        this.numberB = numberB;
        this.numberC = numberC;
    }

    public static SpellMasterActionPacket requestState() {
        return new SpellMasterActionPacket(REQUEST_STATE, 0, 0L, "", "");
    }

    public static SpellMasterActionPacket buySlot(int slots, long price) {
        return new SpellMasterActionPacket(BUY_SLOT, slots, price, "", "");
    }

    /**
     * The argument order differs from the field layout: sourceId goes to textC, slot to number,
     * bookId to textA and spellId to textB. The TRANSMUTE branch of handle reads them back in that
     * same mapping.
     */
    public static SpellMasterActionPacket transmute(String sourceId, int slot, String bookId, String spellId, long price) {
        return new SpellMasterActionPacket(TRANSMUTE, slot, price, bookId, spellId, sourceId);
    }

    public static SpellMasterActionPacket requestRanking(String view, int page) {
        return new SpellMasterActionPacket(REQUEST_RANKING, page, 0L, view, "");
    }

    public static SpellMasterActionPacket fuseBooks(String mainSource, int mainSlot, String mainItemId,
                                                    String doubleSource, int doubleSlot, int targetTier,
                                                    int successPermille) {
        // The success chance in permille travels in the long price field, and the duplicate's
        // source, slot and target tier use textD, numberB and numberC. handle casts price back to
        // int, so a chance of 750 arrives as 750.
        return new SpellMasterActionPacket(FUSE_BOOKS, mainSlot, successPermille, mainItemId, "",
                mainSource, doubleSource, doubleSlot, targetTier);
    }

    // ============================================================
    // Codec
    // ============================================================

    public static void encode(SpellMasterActionPacket p, FriendlyByteBuf buf) {
        // This sequence is the wire format: byte, int, long, four texts, then two ints. decode
        // reads them in exactly this order, so reordering one side only shifts every later field.
        buf.writeByte(p.action);
        buf.writeInt(p.number);
        buf.writeLong(p.price);
        buf.m_130072_(p.textA, MAX_TEXT);
        buf.m_130072_(p.textB, MAX_TEXT);
        buf.m_130072_(p.textC, MAX_TEXT);
        buf.m_130072_(p.textD, MAX_TEXT);
        buf.writeInt(p.numberB);
        buf.writeInt(p.numberC);
    }

    public static SpellMasterActionPacket decode(FriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, which keeps these reads in the order
        // encode wrote them.
        return new SpellMasterActionPacket(
                buf.readByte(), buf.readInt(), buf.readLong(),
                buf.m_130136_(MAX_TEXT), buf.m_130136_(MAX_TEXT),
                buf.m_130136_(MAX_TEXT), buf.m_130136_(MAX_TEXT),
                buf.readInt(), buf.readInt());
    }

    public static void handle(SpellMasterActionPacket p, Supplier<NetworkEvent.Context> ctx) {
        // The queued lambda runs on the main thread, so the service calls change game state there
        // and not on the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A sender exists only for packets that came from a client. Without one there is no
            // player to act for, so the request is ignored.
            if (player == null) return;

            switch (p.action) {
                case REQUEST_STATE -> SpellMasterService.sendState(player);
                case BUY_SLOT -> SpellMasterService.buySlot(player, p.number, p.price);
                // This reverses the transmute factory's mapping: textC is the source, number the
                // slot, textA the book and textB the spell.
                case TRANSMUTE -> SpellMasterService.transmute(player, p.textC, p.number, p.textA, p.textB, p.price);
                case REQUEST_RANKING -> SpellMasterService.sendRanking(player, p.textA, p.number);
                case FUSE_BOOKS -> SpellMasterService.fuse(player, p.textC, p.number, p.textA, p.textD,
                        p.numberB, p.numberC, (int) p.price);
                default -> { /* acao desconhecida: ignora pacote */ }
            }
        });
        // The packet is marked handled at once, before the queued work runs, so Forge counts it as
        // consumed.
        ctx.get().setPacketHandled(true);
    }
}
