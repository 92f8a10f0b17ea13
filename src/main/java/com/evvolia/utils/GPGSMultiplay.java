/*
 * Runs a two-player real-time match on Google Play Games Services: it creates or joins a room
 * (quick match, opponent picker, invitation inbox, pushed or sign-in invitations), checks that the
 * peer is reachable, exchanges each side's payload, decides which side gets the first-argument
 * role of gameStart, and relays in-game messages. Three listener objects, wired into every room by
 * makeBasicRoomConfigBuilder, receive room lifecycle, status and message callbacks and update
 * shared fields such as _roomID, _participantIDs and the handshake flags. A background workThread
 * ticks about every 100 ms and acts according to _threadType: connection checking, then waiting
 * for both info messages and calling checkGameStart, then in-game ping timing. Each outgoing
 * message starts with a one-byte type tag and is sent reliably to every participant except the
 * local one. Results reach the game through GPGSMultiListener and a wait dialog created on the UI
 * thread.
 */
package com.evvolia.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Multiplayer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessageReceivedListener;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.games.multiplayer.realtime.RoomStatusUpdateListener;
import com.google.android.gms.games.multiplayer.realtime.RoomUpdateListener;
import com.evvolia.throwball.AppActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class GPGSMultiplay
{
    // Toast Messages

    public static enum TOAST_TYPE
    {
        /**
         * Each value is only handed to GPGSMultiListener.showToast; this class does not map them
         * to any text.
         */
        USER_CANCEL,
        EXIT_WAITING_ROOM,
        ROOM_CREATE_FAIL,
        ROOM_CONNECT_FAIL,
        CONNECTED,
        DISCONNECTED,
        ENEMY_LEFT_ROOM,
        INVITED_FRIEND,
        WAIT_RESPONSE
    };



    /**
     * Tag used by the Log helper, which writes only when AppActivity.DEBUG is set.
     */
    private final String TAG = "GPGSMultiplay";

    /**
     * Supplies the API client and the connection state; checkConnect delegates to it and all send
     * methods depend on it.
     */
    GooglePlayService _gpgs = null;
    Activity _activity = null;
    /**
     * May be null; every call site checks it before use.
     */
    GPGSMultiListener _gpgsmListener = null;
    /**
     * Set only inside runOnUiThread runnables; a non-null value means a dialog has been created
     * and not yet dismissed.
     */
    ProgressDialog _waitDialog = null;

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them, so the
     * host activity must forward results with these codes unchanged.
     */
    private final int RC_WAITROOM = 5;
    private final int RC_INVITE = 6;
    private final int RC_INVITE_INBOX = 7;

    /**
     * Set on room creation, join and connection; every send and leave call addresses this room.
     */
    private String _roomID = null;
    /**
     * Filled in onConnectedToRoom; the send methods do nothing while it is null.
     */
    private List<String> _participantIDs = null;
    /**
     * The local participant's id in the room, skipped by every send loop so messages go only to
     * the peer.
     */
    private String _myParticipantId = null;
    /**
     * Id of the last invitation seen by the listener, used by acceptInvite and cleared by
     * declineInvite.
     */
    private String _inviteID = null;

    /**
     * Four random bytes sent after the SYNCHRO tag; compared with _enemyUserLevel to decide the
     * two sides' roles.
     */
    private byte[] _myUserLevel = new byte[4];
    private byte[] _enemyUserLevel = new byte[4];
    /**
     * Caller-supplied payload sent after the 5-byte SYNCHRO header and passed back to gameStart.
     */
    private byte[] _myData = null;
    /**
     * Holds the whole received SYNCHRO message until checkGameStart strips its 5-byte header and
     * keeps only the peer's payload.
     */
    private byte[] _enemyData = null;

    /**
     * True between a decided game start and a leave, disconnect or peer departure; blocks
     * invitation handling and room leaving on decline or dialog cancel.
     */
    boolean _playing = false;

    /**
     * _isSendInfo and _isReceivedInfo must both be true before the worker calls checkGameStart;
     * _isRecvCheck and _isRecvCheckSuccess record the peer's CONNECT_CHECK and CONNECT_SUCCESS
     * messages.
     */
    boolean _isSendInfo = false;
    boolean _isReceivedInfo = false;
    boolean _isRecvCheck = false;
    boolean _isRecvCheckSuccess = false;

    /**
     * Worker modes: THREAD_CONNECT runs the reachability check, THREAD_MAPSELECT waits for the
     * info exchange, THREAD_INGAME measures silence and sends pings; THREAD_NONE stops the worker.
     */
    final int THREAD_NONE = 0;
    final int THREAD_CONNECT = 1;
    final int THREAD_MAPSELECT = 2;
    final int THREAD_INGAME = 3;

    /**
     * Polled by the worker at the top of every tick; setting it ends the loop within about one
     * tick.
     */
    boolean _threadEnd = false;
    public int _threadType = THREAD_NONE;
    /**
     * Counts worker ticks since the last received message of any type; reset on every receipt.
     */
    int _pingTimer = 0;

    /**
     * Cached outcome of the last decided start, replayed once by StartGameWithCache.
     */
    private boolean _hasMultiInfo = false;
    private int _result = 0;

    /**
     * Type tags stored in byte 0 of every message; the receiver dispatches on them, and DATA has
     * no branch of its own, so it reaches the payload branch.
     */
    private byte SYNCHRO = 0;
    private byte PING = 1;
    private byte DATA = 2;
    private byte GIVEUP = 3;
    private byte CLEAR = 4;
    private byte FAIL = 5;
    private byte READY_FOR_START = 6;
    private byte CONNECT_CHECK = 7;
    private byte CONNECT_SUCCESS = 8;

    /**
     * Receives room create, connect, join and leave results for every room built by
     * makeBasicRoomConfigBuilder.
     */
    private RoomUpdateListener roomUpdateListener = new RoomUpdateListener()
    {
        @Override
        public void onRoomCreated(int statusCode, Room room)
        {
            // On failure the UI is unblocked and the wait dialog is closed, and no worker is
            // started.
            if (statusCode != GamesStatusCodes.STATUS_OK)
            {
                if (_gpgsmListener != null) {_gpgsmListener.touchRestore();}
                if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.ROOM_CREATE_FAIL);}
                Log("roomCreate fail : "+statusCode);
                DismissWaitDialog();
            }
            else
            {
                // A created room goes straight into the connection check rather than a waiting
                // room.
                _roomID = room.getRoomId();
                Log("room create success");

                // Clears handshake flags, _playing and any peer data left over from an earlier
                // room.
                resetData();

                // Must be cleared before starting the new worker, or its loop would exit on the
                // first tick.
                _threadEnd = false;

                // Stale check flags from a previous room would otherwise count as a received check
                // or success.
                _isRecvCheck = false;
                _isRecvCheckSuccess = false;
                _threadType = THREAD_CONNECT;
                workThread worker = new workThread();
                worker.start();

                DismissWaitDialog();
                JNIManager.receive(AppActivity.MESSAGE.WAITING.ordinal());
            }
        }

        @Override
        public void onRoomConnected(int statusCode, Room room)
        {
            if (statusCode != GamesStatusCodes.STATUS_OK)
            {
                // A failed connection stops the worker; the room itself is not left here.
                _threadEnd = true;

                if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.ROOM_CONNECT_FAIL);}
                Log("room connect fail : "+statusCode);
            }
            else
            {
                if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.CONNECTED);}
                Log("room connect success");
                Log("onRoomConnected");
            }
        }

        @Override
        public void onLeftRoom(int statusCode, String roomId)
        {
            // The worker is stopped whether or not the leave succeeded.
            _threadEnd = true;

            if (statusCode != GamesStatusCodes.STATUS_OK)
            {
                Log("room left fail : "+statusCode);
            }
            else
            {
                if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.DISCONNECTED);}
                if (_gpgsmListener != null) {_gpgsmListener.onLeftRoom(statusCode, roomId);}
                Log("room left success");
                _playing = false;
            }
        }

        // Called after joining through an invitation; the joining side skips the connection check
        // and waits directly for the info exchange.
        @Override
        public void onJoinedRoom(int statusCode, Room room)
        {
            if (statusCode != GamesStatusCodes.STATUS_OK)
            {
                Log("room join fail");
            }
            else
            {
                // Initiate data
                resetData();

                // The worker starts in THREAD_MAPSELECT, so it calls checkGameStart as soon as
                // both info flags are set.
                _roomID = room.getRoomId();
                _threadEnd = false;
                _threadType = THREAD_MAPSELECT;
                workThread worker = new workThread();
                worker.start();

                // show waitingroom interface
                Intent i = Games.RealTimeMultiplayer.getWaitingRoomIntent(_gpgs.getApiClient(), room, 0);
                // The waiting room is shown with a minimum-participants argument of 0; its outcome
                // arrives in onActivityResult under RC_WAITROOM.
                _activity.startActivityForResult(i, RC_WAITROOM);

                DismissWaitDialog();
                {
                    // The cancelable dialog is shown only when a payload is already known, so
                    // cancelling it can leave a room whose info exchange is still pending.
                    if (_myData != null)
                    {
                        showWaitDialogCancelable();
                    }
                }
            }
        }
    };

    private RealTimeMessageReceivedListener realtimeMessageReceivedListener = new RealTimeMessageReceivedListener()
    {
        @Override
        public void onRealTimeMessageReceived(RealTimeMessage rtm)
        {
            // Byte 0 is the type tag; the rest depends on the tag.
            byte[] data = rtm.getMessageData();

            // Null or empty messages carry no tag and are dropped without resetting the ping
            // timer.
            if (data == null || data.length < 1)
            {
                return;
            }

            // Bytes are masked with 0xff so they print unsigned, e.g. byte -1 prints as 255.
            if (AppActivity.DEBUG)
            {
                String strData = "received message : ";
                for (int i = 0; i < data.length; i++)
                {
                    int value = data[i];
                    value = value & 0xff;
                    strData = strData + "[" + value + "] ";
                }
                Log(strData);
            }

            // Any received message counts as a sign of life, so the in-game disconnect timer
            // restarts here; PING needs no branch body for this reason.
            _pingTimer = 0;

            if (data[0] == SYNCHRO)
            {
                // A SYNCHRO message needs the tag plus four level bytes, so anything shorter than
                // 5 bytes is dropped.
                if (data.length < 5)
                {
                    Log("synchro message too short : " + data.length);
                    return;
                }

                // The whole message is kept; checkGameStart later removes the first 5 bytes.
                _enemyData = data;

                _enemyUserLevel[0] = _enemyData[1];
                _enemyUserLevel[1] = _enemyData[2];
                _enemyUserLevel[2] = _enemyData[3];
                _enemyUserLevel[3] = _enemyData[4];
                // Together with _isSendInfo this lets the worker run checkGameStart.
                _isReceivedInfo = true;
            }
            else if (data[0] == PING)
            {


            }
            else if (data[0] == GIVEUP)
            {
                if (_gpgsmListener != null) {_gpgsmListener.giveup();}

            }
            else if (data[0] == CLEAR)
            {
                if (_gpgsmListener != null) {_gpgsmListener.gameClear();}

            }
            else if (data[0] == FAIL)
            {
                if (_gpgsmListener != null) {_gpgsmListener.gameFailed();}

            }
            else if (data[0] == READY_FOR_START)
            {
                if (_gpgsmListener != null) {_gpgsmListener.readyForStart();}

            }
            else if (data[0] == CONNECT_CHECK)
            {
                // Only records the flag; the worker decides on the next round whether to post
                // CONNECT_CHECK or CONNECT_SUCCESS.
                _isRecvCheck = true;
                Log("connect check");
            }
            else if (data[0] == CONNECT_SUCCESS)
            {
                _isRecvCheckSuccess = true;
                Log("connect success");
            }
            else
            {
                // Payload branch for DATA and any unmatched tag: the tag byte is removed before
                // delivery, e.g. [2, 10, 20] is delivered as [10, 20].
                byte[] receiveData = new byte[data.length - 1];
                System.arraycopy(data, 1, receiveData, 0, receiveData.length);

                if (_gpgsmListener != null) {_gpgsmListener.onRealTimeReceieve(receiveData);}
            }
        }
    };

    /**
     * Reacts to peers joining, leaving, connecting and declining in the current room.
     */
    private RoomStatusUpdateListener roomStatusUpdateListener = new RoomStatusUpdateListener()
    {
        final int MIN_PLAYERS = 2;

        // Returns true when at least MIN_PLAYERS participants report being connected to the room.
        boolean shouldStartGame(Room room)
        {
            int connectedPlayers = 0;

            for (Participant p : room.getParticipants())
            {
                if (p.isConnectedToRoom()) {++connectedPlayers;}
            }

            return connectedPlayers >= MIN_PLAYERS;
        }

        @Override
        public void onRoomConnecting(Room room)
        {

        }

        @Override
        public void onRoomAutoMatching(Room room)
        {

        }

        @Override
        public void onPeerInvitedToRoom(Room room, List<String> strings)
        {

        }

        @Override
        public void onPeerDeclined(Room room, List<String> strings)
        {
            // A decline before the game started leaves the room; during play it is only logged.
            if (!_playing) { Games.RealTimeMultiplayer.leave(_gpgs.getApiClient(), roomUpdateListener, _roomID); }
            Log("onPeerDeclined");
        }

        @Override
        public void onPeerJoined(Room room, List<String> participantIds)
        {
            if (_gpgsmListener != null) {_gpgsmListener.onPeerJoined(room, participantIds);}

        }

        @Override
        public void onPeerLeft(Room room, List<String> participantIds)
        {
            // A peer leaving ends play and is reported both as a toast and to the listener.
            _playing = false;

            if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.ENEMY_LEFT_ROOM);}
            Log("enemy left : "+participantIds.get(0));
            if (_gpgsmListener != null) {_gpgsmListener.onPeerLeft(room, participantIds);}

        }

        @Override
        public void onConnectedToRoom(Room room)
        {
            // Records the room, all participant ids and the local participant id; the send methods
            // do nothing until _participantIDs is set here.
            _roomID = room.getRoomId();
            _participantIDs = room.getParticipantIds();
            _myParticipantId = room.getParticipantId(Games.Players.getCurrentPlayerId(_gpgs.getApiClient()));

            for (int i = 0; i < _participantIDs.size(); i++)
            {
                Log("p id : "+_participantIDs.get(i));
            }
        }

        @Override
        public void onDisconnectedFromRoom(Room room)
        {
            // Only clears the playing state; the worker and room id are left as they are.
            _playing = false;

            Log("disConnected From Room");
        }

        @Override
        public void onPeersConnected(Room room, List<String> peers)
        {
            Log("peer connected");

            if (_playing)
            {
            }
            else if (shouldStartGame(room))
            {
            }
        }

        @Override
        public void onPeersDisconnected(Room room, List<String> peers)
        {
            // The listener is told first, then play is marked as ended.
            if (_gpgsmListener != null) {_gpgsmListener.onPeersDisconnected(room, peers);}

            _playing = false;

            if (_playing)
            {
            }
        }

        @Override
        public void onP2PConnected(String s)
        {
            Log("onP2PConnected");
        }

        @Override
        public void onP2PDisconnected(String s)
        {

        }
    };

    /**
     * Receives invitations pushed while the game is running; registered in onSigninSuccess.
     */
    private OnInvitationReceivedListener onInvitationReceivedListener = new OnInvitationReceivedListener()
    {
        @Override
        public void onInvitationReceived(Invitation invite)
        {
            if (checkConnect())
            {
                // Stored so acceptInvite and declineInvite can act later; a newer invitation
                // replaces an older id.
                _inviteID = invite.getInvitationId();

                // get Inviter
                invite.getInviter().getDisplayName();

                // During play only a toast is shown; otherwise the listener is asked to offer
                // accept or decline.
                if (_playing)
                {
                    // another invitation while playing: only alert the player
                    if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.INVITED_FRIEND);}
                }
                else
                {
                    // Show accept/decline
                    if (_gpgsmListener != null) {_gpgsmListener.onInvitationReceived(invite);}
                }
            }
        }

        @Override
        public void onInvitationRemoved(String s)
        {

        }
    };

    /**
     * Only stores the collaborators; no room or listener registration happens until a match method
     * or onSigninSuccess is called.
     */
    public GPGSMultiplay(Activity activity, GooglePlayService gpgs, GPGSMultiListener gpgsmListener)
    {
        _activity = activity;
        _gpgs = gpgs;
        _gpgsmListener = gpgsmListener;
    }

    /**
     * Must receive the host activity's results for RC_WAITROOM, RC_INVITE and RC_INVITE_INBOX;
     * other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if ( requestCode == RC_WAITROOM)
        {

            // Leaving the waiting room with OK starts the info exchange; sendMyInfo asks the
            // listener for a payload through needMyInfo if none was set.
            if (resultCode == Activity.RESULT_OK)
            {
                if (checkConnect())
                {
                    // start game
                    Log("onActivityResult match finish");

                    sendMyInfo(_myData);
                }
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                // Back from the waiting room stops the worker, then leaves the room and unblocks
                // the UI.
                _threadEnd = true;

                if (checkConnect())
                {
                    leftGame();

                    if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.USER_CANCEL);}
                    Log("leave room with back button");

                    DismissWaitDialog();

                    if (_gpgsmListener != null) {_gpgsmListener.touchRestore();}
                }
            }
            else if (resultCode == GamesActivityResultCodes.RESULT_LEFT_ROOM)
            {
                // Leaving through the waiting room's own leave action is handled like cancel but
                // with a different toast.
                _threadEnd = true;

                if (checkConnect())
                {
                    leftGame();

                    if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.EXIT_WAITING_ROOM);}

                    if (_gpgsmListener != null) {_gpgsmListener.touchRestore();}

                    DismissWaitDialog();
                }
            }
        }
        else if (requestCode == RC_INVITE_INBOX)
        {
            // RESULT_RECONNECT_REQUIRED is not RESULT_OK, so after marking the service
            // disconnected the UI is also restored below.
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
            {
                _gpgs.setDisconnect();
            }

            if (resultCode != Activity.RESULT_OK)
            {
                if (_gpgsmListener != null) {_gpgsmListener.touchRestore();}
            }
            else
            {
                // The chosen invitation is joined with the standard listeners; onJoinedRoom
                // continues the flow.
                Invitation invitation = intent.getExtras().getParcelable(Multiplayer.EXTRA_INVITATION);

                // Accept invitation
                RoomConfig roomConfig = makeBasicRoomConfigBuilder().setInvitationIdToAccept(invitation.getInvitationId()).build();
                Games.RealTimeMultiplayer.join(_gpgs.getApiClient(), roomConfig);
                showWaitDialog();
            }
        }
        else if (requestCode == RC_INVITE)
        {
            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
            {
                _gpgs.setDisconnect();
            }

            if (resultCode != Activity.RESULT_OK)
            {
                if (_gpgsmListener != null) {_gpgsmListener.touchRestore();}
            }
            else
            {
                // Invitees picked in the opponent picker; auto-match criteria are added only when
                // the picker asked for at least one auto-match slot.
                final ArrayList<String> invitees = intent
                        .getStringArrayListExtra(Games.EXTRA_PLAYER_IDS);

                int minAutoMatchPlayers = intent.getIntExtra(
                        Multiplayer.EXTRA_MIN_AUTOMATCH_PLAYERS, 0);
                int maxAutoMatchPlayers = intent.getIntExtra(
                        Multiplayer.EXTRA_MAX_AUTOMATCH_PLAYERS, 0);
                Bundle autoMatchCriteria = null;
                if (minAutoMatchPlayers > 0)
                {
                    autoMatchCriteria = RoomConfig
                            .createAutoMatchCriteria(minAutoMatchPlayers,
                                    maxAutoMatchPlayers, 0);
                }

                RoomConfig.Builder rtmConfigBuilder = makeBasicRoomConfigBuilder();
                rtmConfigBuilder.addPlayersToInvite(invitees);
                if (autoMatchCriteria != null)
                {
                    rtmConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
                }
                RoomConfig roomConfig = rtmConfigBuilder.build();
                // The resulting room arrives in onRoomCreated, which starts the connection check.
                Games.RealTimeMultiplayer.create(_gpgs.getApiClient(), roomConfig);
                showWaitDialog();
            }
        }
    }

    /**
     * Called by the worker once both sides have sent their info; a nonzero level comparison starts
     * the game, a tie redraws levels and resends.
     */
    private void checkGameStart()
    {
        int result = checkUserLevel();
        if (result > 0 || result < 0)
        {
            // resetData clears _enemyData, so the received message is saved first; e.g. [0, a, b,
            // c, d, p1, p2] leaves _enemyData as [p1, p2].
            byte[] newData = _enemyData;
            resetData();
            _enemyData = new byte[newData.length-5];
            System.arraycopy(newData, 5, _enemyData, 0, _enemyData.length);

            // set condition for game
            _playing = true;
            _threadType = THREAD_INGAME;

            _isReceivedInfo = false;
            _isSendInfo = false;

            _hasMultiInfo = true;
            _result = result;

            Log("gamestart checkgamestart");

            // The first argument is true when the peer's levels were higher (result 1); the peer
            // computes the opposite result, so exactly one side gets true.
            if (_gpgsmListener != null) {_gpgsmListener.gameStart(_result > 0, _myData, _enemyData);}

            DismissWaitDialog();
        }
        else
        {
            // reset and send new info
            _isReceivedInfo = false;
            // On a tie both flags are cleared and sendMyInfo draws new random levels before
            // sending again.
            _isSendInfo = false;

            Log("checkgamestart sendmyinfo");
            sendMyInfo(_myData);
        }
    }

    /**
     * Clears the handshake and playing state and the peer's data; the local payload and levels are
     * kept.
     */
    private void resetData()
    {
        _isSendInfo = false;
        _isReceivedInfo = false;
        _playing = false;
        _enemyData = null;
        for (int i = 0; i < 4; i++) {_enemyUserLevel[i] = 0;}
    }

    /**
     * nextInt(127) yields 0 to 126, so every byte is non-negative and the signed byte comparison
     * in checkUserLevel follows numeric order.
     */
    private void createUserLevel()
    {
        Random rnd = new Random();
        _myUserLevel[0] = (byte)rnd.nextInt(127);
        _myUserLevel[1] = (byte)rnd.nextInt(127);
        _myUserLevel[2] = (byte)rnd.nextInt(127);
        _myUserLevel[3] = (byte)rnd.nextInt(127);

    }

    /**
     * Compares the four level bytes in order like a number: -1 when the local levels are higher, 1
     * when the peer's are, 0 only when all four match; e.g. local [5, 9, …] against peer [5, 12,
     * …] returns 1.
     */
    private int checkUserLevel()
    {
        int result = -1;

        if (_myUserLevel[0] > _enemyUserLevel[0]) {result = -1;}
        else if (_myUserLevel[0] < _enemyUserLevel[0]) {result = 1;}
        else
        {
            if (_myUserLevel[1] > _enemyUserLevel[1]) {result = -1;}
            else if (_myUserLevel[1] < _enemyUserLevel[1]) {result = 1;}
            else
            {
                if (_myUserLevel[2] > _enemyUserLevel[2]) {result = -1;}
                else if (_myUserLevel[2] < _enemyUserLevel[2]) {result = 1;}
                else
                {
                    if (_myUserLevel[3] > _enemyUserLevel[3]) {result = -1;}
                    else if (_myUserLevel[3] < _enemyUserLevel[3]) {result = 1;}
                    else {result = 0;}
                }
            }
        }

        return result;
    }

    /**
     * Reads exactly four bytes as a big-endian int, e.g. {0, 0, 1, 0} gives 256; a longer array
     * overflows the buffer and a shorter one makes getInt fail after flip.
     */
    private int byteArray2int(byte[] bytes)
    {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
        b.put(bytes);
        b.flip();
        return b.getInt();
    }

    /**
     * Inverse of byteArray2int: 256 becomes {0, 0, 1, 0}.
     */
    private byte[] int2byteArray(int i)
    {
        ByteBuffer b = ByteBuffer.allocate(4);
        b.order(ByteOrder.BIG_ENDIAN); // optional, the initial order of a byte buffer is always BIG_ENDIAN.
        b.putInt(i);
        return b.array();
    }

    /**
     * Sends fresh info for a new round in the same room and tells the player that the peer's
     * answer is awaited.
     */
    public void rematch(byte[] myData)
    {
        _myData = myData;
        sendMyInfo(_myData);

        if (_gpgsmListener != null) {_gpgsmListener.showToast(TOAST_TYPE.WAIT_RESPONSE);}
    }

    /**
     * Stores the payload so later resends and gameStart use it, then sends it.
     */
    public void sendMyInfoWithPush(byte[] myData)
    {
        _myData = myData;

        sendMyInfo(_myData);
    }

    /**
     * Builds [SYNCHRO, four level bytes, payload] and sends it to the peer; e.g. a 3-byte payload
     * makes an 8-byte message. Nothing happens before onConnectedToRoom has set _participantIDs.
     */
    private void sendMyInfo(byte[] myData)
    {
        if (checkConnect() && _participantIDs != null)
        {
            if (myData == null)
            {
                Log("myData is null");

                if (_gpgsmListener != null) {_gpgsmListener.needMyInfo();}
                return;
            }
            else
            {
                // New levels are drawn on every send, which is what lets a tie in checkGameStart
                // resolve on the next round.
                createUserLevel();

                byte[] sendData = new byte[myData.length+5];
                sendData[0] = SYNCHRO;
                sendData[1] = _myUserLevel[0];
                sendData[2] = _myUserLevel[1];
                sendData[3] = _myUserLevel[2];
                sendData[4] = _myUserLevel[3];

                System.arraycopy(myData, 0, sendData, 5, myData.length);

                Log("send myinfo");
                for (String p : _participantIDs)
                {
                    if (!p.equals(_myParticipantId))
                    {
                        Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, sendData, _roomID, p);
                    }
                }

                // Marks the local half of the exchange and makes the worker wait for the peer's
                // half.
                _isSendInfo = true;
                _threadType = THREAD_MAPSELECT;
            }
        }
    }

    /**
     * Auto-matches exactly one opponent; the payload is kept for the info exchange after
     * onRoomCreated.
     */
    public void startQuickGame(byte[] myData)
    {
        if (checkConnect())
        {
            _myData = myData;

            showWaitDialog();

            // quick-start a game with 1 randomly selected opponent
            final int MIN_OPPONENTS = 1, MAX_OPPONENTS = 1;
            Bundle autoMatchCriteria = RoomConfig.createAutoMatchCriteria(MIN_OPPONENTS, MAX_OPPONENTS, 0);

            RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
            roomConfigBuilder.setAutoMatchCriteria(autoMatchCriteria);
            RoomConfig roomConfig = roomConfigBuilder.build();

            Games.RealTimeMultiplayer.create(_gpgs.getApiClient(), roomConfig);
        }
    }

    /**
     * Every created or joined room is built from this, so all three listeners of this object
     * receive its callbacks.
     */
    private RoomConfig.Builder makeBasicRoomConfigBuilder()
    {
        return RoomConfig.builder(roomUpdateListener)
                .setMessageReceivedListener(realtimeMessageReceivedListener)
                .setRoomStatusUpdateListener(roomStatusUpdateListener);
    }

    public void leftGame()
    {
        // The worker is stopped before the leave request, and onLeftRoom reports the outcome.
        _threadType = THREAD_NONE;
        _threadEnd = true;

        if (checkConnect() && _roomID != null)
        {
            Games.RealTimeMultiplayer.leave(_gpgs.getApiClient(), roomUpdateListener, _roomID);
        }
    }

    /**
     * Sends a one-byte GIVEUP message; the peer's receive listener calls giveup on its listener.
     */
    public void giveup()
    {
        if (checkConnect() && _participantIDs != null && _roomID != null)
        {
            byte[] data = new byte[1];
            data[0] = GIVEUP;

            for (String p : _participantIDs)
            {
                if (!p.equals(_myParticipantId))
                {
                    Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
                }
            }
        }
    }

    /**
     * Sends a one-byte CLEAR message, delivered to the peer's listener as gameClear.
     */
    public void clearGame()
    {
        if (checkConnect() && _participantIDs != null && _roomID != null)
        {
            byte[] data = new byte[1];
            data[0] = CLEAR;

            for (String p : _participantIDs)
            {
                if (!p.equals(_myParticipantId))
                {
                    Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
                }
            }
        }
    }

    /**
     * Sends a one-byte FAIL message, delivered to the peer's listener as gameFailed.
     */
    public void failGame()
    {
        if (checkConnect() && _participantIDs != null && _roomID != null)
        {
            byte[] data = new byte[1];
            data[0] = FAIL;

            for (String p : _participantIDs)
            {
                if (!p.equals(_myParticipantId))
                {
                    Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
                }
            }
        }
    }

    /**
     * Sends a one-byte READY_FOR_START message, delivered to the peer's listener as readyForStart.
     */
    public void readyForStart()
    {
        if (checkConnect() && _participantIDs != null && _roomID != null)
        {
            byte[] data = new byte[1];
            data[0] = READY_FOR_START;

            for (String p : _participantIDs)
            {
                if (!p.equals(_myParticipantId))
                {
                    Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, data, _roomID, p);
                }
            }
        }
    }

    /**
     * Opens the opponent picker for exactly one opponent; the choice returns to onActivityResult
     * under RC_INVITE.
     */
    public void showInvite(byte[] myData)
    {
        if (checkConnect())
        {
            _myData = myData;

            final int MIN_PLAYERS = 1, MAX_PLAYERS = 1;
            Intent intent = Games.RealTimeMultiplayer.getSelectOpponentsIntent(_gpgs.getApiClient(), MIN_PLAYERS, MAX_PLAYERS);

            _activity.startActivityForResult(intent, RC_INVITE);
        }
    }

    /**
     * The selected invitation returns under RC_INVITE_INBOX and is joined there.
     */
    public void showInviteInbox(byte[] myData)
    {
        if (checkConnect())
        {
            _myData = myData;

            // view all invitations
            Intent intent = Games.Invitations.getInvitationInboxIntent(_gpgs.getApiClient());
            _activity.startActivityForResult(intent, RC_INVITE_INBOX);
        }
    }

    /**
     * Joins only when not playing and an invitation id was stored by the invitation listener; the
     * id is not cleared, so a later call joins the same invitation again.
     */
    public void acceptInvite()
    {
        if (checkConnect())
        {
            if (!_playing)
            {
                if (_inviteID != null)
                {
                    // initiate
                    resetData();

                    RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
                    roomConfigBuilder.setInvitationIdToAccept(_inviteID);
                    Games.RealTimeMultiplayer.join(_gpgs.getApiClient(), roomConfigBuilder.build());
                    showWaitDialog();
                }
            }
        }
    }

    /**
     * Declines the stored invitation and forgets its id, so a second call does nothing.
     */
    public void declineInvite()
    {
        if (checkConnect())
        {
            if (_inviteID != null)
            {
                Games.RealTimeMultiplayer.declineInvitation(_gpgs.getApiClient(), _inviteID);
                _inviteID = null;
            }
        }
    }

    /**
     * Must run after sign-in so pushed invitations reach this object; an invitation delivered with
     * sign-in is joined at once, without a wait dialog.
     */
    public void onSigninSuccess()
    {
        if (_gpgs != null && _gpgs._gameHelper != null && checkConnect())
        {
            //---------- Invitation ---------------

            // register listener so we are notified if we receive an invitation to play
            // while we are in the game
            Games.Invitations.registerInvitationListener(_gpgs.getApiClient(), onInvitationReceivedListener);

            if (_gpgs.getInvitationId() != null)
            {
                // accept invitation
                RoomConfig.Builder roomConfigBuilder = makeBasicRoomConfigBuilder();
                roomConfigBuilder.setInvitationIdToAccept(_gpgs.getInvitationId());
                Games.RealTimeMultiplayer.join(_gpgs.getApiClient(), roomConfigBuilder.build());


            }
        }
    }

    /**
     * Prefixes the DATA tag; the peer strips it before calling onRealTimeReceieve. data is read
     * before any check, so it must not be null.
     */
    public void sendData(byte[] data)
    {
        if (checkConnect())
        {
            byte[] sendData = new byte[data.length+1];

            sendData[0] = DATA;
            System.arraycopy(data, 0, sendData, 1, data.length);

            if (_participantIDs != null)
            {
                for (String p : _participantIDs)
                {
                    if (!p.equals(_myParticipantId))
                    {
                        Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, sendData, _roomID, p);
                    }
                }
            }
        }
    }

    /**
     * Called by the worker about once per second during play; the peer's receiver uses it only to
     * reset its _pingTimer.
     */
    public void sendPing()
    {
        if (checkConnect() && _participantIDs != null)
        {
            byte[] sendData = new byte[1];
            sendData[0] = PING;

            for (String p : _participantIDs)
            {
                if (!p.equals(_myParticipantId))
                {
                    Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, sendData, _roomID, p);
                }
            }
        }
    }

    /**
     * Sends the one-byte CONNECT_CHECK message, which sets _isRecvCheck on the peer.
     */
    public void sendConnectCheck()
    {
        if (checkConnect() && _participantIDs != null)
        {
            byte[] sendData = new byte[1];
            sendData[0] = CONNECT_CHECK;

            for (String p : _participantIDs)
            {
                if (!p.equals(_myParticipantId))
                {
                    Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, sendData, _roomID, p);
                }
            }
        }
    }

    /**
     * Sends the one-byte CONNECT_SUCCESS message, which sets _isRecvCheckSuccess on the peer.
     */
    public void sendConnectSuccess()
    {
        if (checkConnect() && _participantIDs != null)
        {
            byte[] sendData = new byte[1];
            sendData[0] = CONNECT_SUCCESS;

            for (String p : _participantIDs)
            {
                if (!p.equals(_myParticipantId))
                {
                    Games.RealTimeMultiplayer.sendReliableMessage(_gpgs.getApiClient(), null, sendData, _roomID, p);
                }
            }
        }
    }

    /**
     * Replays the last decided start to the listener once; the flag is cleared, so further calls
     * do nothing until checkGameStart runs again.
     */
    public void StartGameWithCache()
    {
        if (_hasMultiInfo)
        {
            if (_gpgsmListener != null) {_gpgsmListener.gameStart(_result > 0, _myData, _enemyData);}

            _hasMultiInfo = false;
            _result = 0;
        }
    }

    /**
     * All connection checks go through the service object, so _gpgs must be set before any public
     * method runs.
     */
    private boolean checkConnect()
    {
        return _gpgs.checkConnect();
    }

    /**
     * Shows a non-cancelable indeterminate dialog on the UI thread if none is recorded.
     */
    private void showWaitDialog()
    {
        if (_waitDialog == null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    _waitDialog = ProgressDialog.show(_activity, "", "please wait", true);
                }
            });
        }
    }

    /**
     * Like showWaitDialog, but back can cancel it; cancelling leaves the room only while the info
     * exchange is unfinished and no game has started.
     */
    private void showWaitDialogCancelable()
    {
        if (_waitDialog == null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    _waitDialog = ProgressDialog.show(_activity, "", "please wait", true);
                    _waitDialog.setCancelable(true);
                    _waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface d)
                        {
                            // leave the room if the info exchange has not finished yet
                            if (checkConnect())
                            {
                                if (!_isSendInfo || !_isReceivedInfo)
                                {
                                    if (!_playing)
                                    {
                                        resetData();

                                        _threadEnd = true;
                                        Games.RealTimeMultiplayer.leave(_gpgs.getApiClient(), roomUpdateListener, _roomID);
                                    }
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The field is checked again on the UI thread because it may have changed before the runnable
     * ran; touchRestore is called only when a showing dialog was actually dismissed.
     */
    public void DismissWaitDialog()
    {
        if (_waitDialog != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    if (_waitDialog != null)
                    {
                        if (_waitDialog.isShowing())
                        {
                            _waitDialog.dismiss();

                            if (_gpgsmListener != null) {_gpgsmListener.touchRestore();}
                        }
                    }
                    // Cleared even when no dialog was showing, so the next show call can create a
                    // new one.
                    _waitDialog = null;
                }
            });
        }
    }

    /**
     * Background loop that ticks about every 100 ms and acts according to _threadType until
     * _threadEnd is set or an exception occurs.
     */
    class workThread extends Thread
    {
        /**
         * Per-thread counters: pingSendTimer paces check rounds and pings, matchDelay counts check
         * rounds that ended without success.
         */
        private int pingSendTimer = 0;
        private int matchDelay = 0;

        public void run()
        {
            boolean _running = true;
            while(_running)
            {
                if (_threadEnd)
                {
                    Log("thread End");
                    _running = false;
                    break;
                }

                try
                {
                    Thread.sleep(100);

                    if (_threadType == THREAD_CONNECT)
                    {
                        pingSendTimer++;

                        // A check round runs every 11 ticks, about 1.1 seconds.
                        if (pingSendTimer > 10)
                        {
                            Log("thread connect : "+_isRecvCheck+", "+_isRecvCheckSuccess);
                            pingSendTimer = 0;
                            // CONNECT_CHECK is posted while nothing has arrived from the peer,
                            // CONNECT_SUCCESS once either check flag is set.
                            if (_isRecvCheck == false && _isRecvCheckSuccess == false)
                            {
                                AppActivity.Instance.sendHandler.sendEmptyMessage(AppActivity.MESSAGE.CONNECT_CHECK.ordinal());
                            }
                            else
                            {
                                AppActivity.Instance.sendHandler.sendEmptyMessage(AppActivity.MESSAGE.CONNECT_SUCCESS.ordinal());
                            }

                            // After the peer's CONNECT_SUCCESS the payload is handed to the
                            // activity handler as SEND_MYINFO and the worker switches to waiting
                            // for the info exchange.
                            if (_isRecvCheckSuccess)
                            {
                                Log("recvCheckSuccess set false");
                                _isRecvCheck = false;
                                _isRecvCheckSuccess = false;

                                Message _msg = new Message();
                                _msg.what = AppActivity.MESSAGE.SEND_MYINFO.ordinal();
                                Bundle _datas = new Bundle();
                                _datas.putByteArray(AppActivity.Instance.KEY_BYTE_ARRAY_0, _myData);
                                _msg.setData(_datas);
                                AppActivity.Instance.sendHandler.sendMessage(_msg);

                                _threadType = THREAD_MAPSELECT;
                            }
                            else
                            {
                                // After more than 20 unsuccessful rounds, about 21 × 1.1 ≈ 23
                                // seconds, the room is left and AI matching is requested.
                                matchDelay++;

                                // no match within the delay: leave the room and fall back to AI matching
                                if (matchDelay > 20)
                                {
                                    _isRecvCheck = false;
                                    _isRecvCheckSuccess = false;
                                    matchDelay = 0;
                                    _threadEnd = true;
                                    AppActivity.Instance.sendHandler.sendEmptyMessage(AppActivity.MESSAGE.LEFT_ROOM.ordinal());
                                    JNIManager.receive(AppActivity.MESSAGE.AI_MATCHING.ordinal());
                                }
                            }
                        }

                    }
                    else if (_threadType == THREAD_MAPSELECT)
                    {
                        // _pingTimer is kept at zero so the in-game silence count starts from
                        // zero.
                        _pingTimer = 0;
                        Log("mapSelect : "+_isReceivedInfo+ " , "+_isSendInfo);


                        // Both halves of the exchange are present, so the level comparison can
                        // run.
                        if (_isReceivedInfo && _isSendInfo)
                        {
                            checkGameStart();
                        }
                    }
                    else if (_threadType == THREAD_INGAME)
                    {
                        // Ticks since the last received message; dividing by 10 gives whole
                        // seconds, e.g. 35 ticks reports 3.
                        _pingTimer++;
                        if (_gpgsmListener != null) {_gpgsmListener.pingDisconnectTime(_pingTimer/10);}

                        pingSendTimer++;
                        // Sends a ping every 10 ticks, about once per second.
                        if (pingSendTimer >= 10)
                        {
                            pingSendTimer = 0;
                            sendPing();
                        }
                    }
                    else
                    {
                        // Any other mode, including THREAD_NONE, ends the worker.
                        _threadType = THREAD_NONE;
                        _threadEnd = true;
                    }
                }
                catch(Exception e)
                {
                    // Any exception in a tick stops the worker and resets its mode.
                    e.printStackTrace();
                    _threadType = THREAD_NONE;
                    _threadEnd = true;
                }
            }

        }
    }

    /**
     * Shows the text as a short toast on _activity.
     */
    private void toast(String message)
    {
        Toast.makeText(_activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes a debug log line under TAG only when AppActivity.DEBUG is true.
     */
    private void Log(String log)
    {
        if (AppActivity.DEBUG) { Log.d(TAG, log); }
    }
}
