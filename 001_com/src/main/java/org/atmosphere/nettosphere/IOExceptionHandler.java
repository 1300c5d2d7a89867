/*
 * Callback contract that takes a Netty channel context and an exception event and returns a
 * boolean.
 */
package org.atmosphere.nettosphere;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;

/**
 * Allow customization of IOExceptionHandler
 */
public interface IOExceptionHandler{

    boolean of(ChannelHandlerContext ctx, ExceptionEvent e);

}
