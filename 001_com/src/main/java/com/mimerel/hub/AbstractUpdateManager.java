package com.mimerel.hub;

import java.util.Arrays;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.Broadcaster;
import org.atmosphere.cpr.BroadcasterFactory;

/**
 * check for updates and generate a dynamic response, indicating that an update is needed
 */
public abstract class AbstractUpdateManager
{
    /**
     * All atmosphere notification resources are stored under this key.
     */
    private static final String NOTIF_AT = "NOTIFIER";
    /**
     * timer used to check version
     */
    private static final Timer TIMER = new Timer();
    /**
     * broadcaster factory, used to publish and register to notifications
     */
    private final BroadcasterFactory broadcasterFactory;
    /**
     * warning sent with the warning action, null while up to date
     */
    private DynamicResponse warning;
    /**
     * action sent to indicate the script is outdated
     */
    private final String warningAction;

    /**
     * obtain or create a notification broadcaster
     */
    private Broadcaster getNotificationBroadcaster( final BroadcasterFactory broadcasterFactory )
    {
        // Reuse an existing broadcaster so that every registered resource shares one channel under
        // the same key.
        Broadcaster b = broadcasterFactory.lookup( NOTIF_AT );

        if( b == null ) b = broadcasterFactory.get( NOTIF_AT );
        return b;
    }

    /**
     * version update handler constructor
     *
     * @param broadcasterFactory factory used to publish and register to notifications
     * @param warningAction action sent to indicate the script is outdated
     */
    public AbstractUpdateManager( final BroadcasterFactory broadcasterFactory, final String warningAction )
    {
        this.broadcasterFactory = broadcasterFactory;
        this.warningAction = warningAction;

    }

    public boolean isOutdated()
    {
        return warning != null;
    }

    /**
     * A single static timer is shared by all managers, so tasks from every instance run one after
     * another on one thread.
     */
    public void scheduleVersionCheck()
    {
        // every hour
        TIMER.schedule( new TimerTask()
        {
            @Override
            public void run()
            {

                // fetch them
                final Optional<String[]> versions = checkUpdate();
                // a present value means an update is needed
                if( !versions.isPresent() ) return;

                // This locks the manager, as the register and broadcast blocks do.
                synchronized( AbstractUpdateManager.this )
                {
                    // The array returned by checkUpdate must hold at least two entries, otherwise
                    // this throws and the timer thread stops for every task.
                    warning = new DynamicResponse( ServiceType.MANAGEMENT, warningAction,
                                                   Arrays.asList( versions.get()[ 0 ], versions.get()[ 1 ] ) );
                }
                // the resources already registered are warned too
                broadcastWarning();
            }
        },
                    1, 60*60*1000 );
    }

    public abstract Optional<String[]> checkUpdate();

    /**
     * register a new resource to the version check
     *
     * @param resource the resource to register
     */
    public void register( final AtmosphereResource resource )
    {
        synchronized( this )
        {
            getNotificationBroadcaster( broadcasterFactory ).addAtmosphereResource( resource );
        }
        // A newly registered resource receives the current warning at once, if there is one,
        // rather than waiting for the next check.
        this.broadcastWarning();
    }

    /**
     * unregister a resource from the version check
     *
     * @param resource the resource to unregister
     */
    public void unregister( final AtmosphereResource resource )
    {
        synchronized( this )
        {
            getNotificationBroadcaster( broadcasterFactory ).removeAtmosphereResource( resource );
        }
    }

    public void broadcastWarning()
    {
        synchronized( this )
        {
            if( warning != null )
                getNotificationBroadcaster( broadcasterFactory ).broadcast( warning );
        }
    }
}
