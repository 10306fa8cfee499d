package com.brarifen.fort.domain.command.request;

import android.content.Context;
import android.content.Intent;

import com.brarifen.fort.activities.PlayLostModeSoundActivity;
import com.brarifen.fort.domain.command.CommandError;
import com.brarifen.fort.domain.command.result.CommandResult;
import com.brarifen.fort.util.Logger;

import java.util.Map;

/**
 * Plays the alarm sound, with torch and vibration, so a lost device can be found
 * (PlayLostModeSound). The sound is played by PlayLostModeSoundActivity.
 */
public class PlayLostModeSoundCommand extends Command {

    /**
     * Intent extra that makes PlayLostModeSoundActivity play the sound; without it the activity
     * closes at once.
     */
    public static final String PLAY_LOST_MODE_SOUND = "PlayLostModeSound";

    public PlayLostModeSoundCommand(String id, String deviceId, Map<String, Object> commandParamsMap) {
        super(id, deviceId, commandParamsMap);
    }

    @Override
    protected CommandResult doExecute(Context context) {
        Logger.i(this, "Playing lost mode sound");
        try {
            Intent intent = new Intent(context, PlayLostModeSoundActivity.class);
            intent.putExtra(PLAY_LOST_MODE_SOUND, true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.e(this, "Could not start lost mode sound, cause: " + e.getMessage(), e);
            CommandResult commandResult = new CommandResult(this.id, Status.ERROR, deviceId);
            commandResult.addErrorInChain(CommandError.createGeneralError(CommandError.DOMAIN_GENERAL,
                    "Could not execute command, cause: " + e.getMessage()));
            return commandResult;
        }
        return new CommandResult(this.id, Status.ACKNOWLEDGED, deviceId);
    }
}
