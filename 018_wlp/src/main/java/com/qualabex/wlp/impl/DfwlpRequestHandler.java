/*
 * Dispatches each decoded DfwlpRequest to the RequestHandler registered on its client. Cancelled
 * requests are dropped after being removed from the client, and a client with no handler gets an
 * error response with code 2.
 */
package com.qualabex.wlp.impl;

import com.qualabex.wlp.RequestHandler;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class DfwlpRequestHandler extends SimpleChannelUpstreamHandler {

	private static final Logger mLogger = LoggerFactory.getLogger("DF.WireLevelProtocol.Java.RequestHandler");
	
	private final WLPImpl mWLP;

	public DfwlpRequestHandler(WLPImpl a_wlp) {
		mWLP = a_wlp;
	}
	
	/**
	 * Messages that are not requests are neither handled nor passed on, because this override
	 * never forwards them upstream.
	 */
	public void messageReceived(ChannelHandlerContext a_ctx, MessageEvent a_msg) {
		if (a_msg.getMessage() instanceof DfwlpRequest) {
			DfwlpRequest req = (DfwlpRequest)a_msg.getMessage();
			DfwlpClient client = req.getClient();

			// Checked before dispatch so a request cancelled before it got here never reaches the
			// handler.
			if (req.wasCancelled()) {
				// Remove the cancelled request object from the request maps, if it is still there.
				client.removeRequest(req.getResponseId());
				
				mLogger.debug("Tossing cancelled request {}", req.getResponseId());
				return;
			}
			
			RequestHandler handler;
			// Without a handler the request is still answered, with error 2 through the normal
			// response path, so the peer is not left waiting.
			if (null == (handler = client.getRequestHandler()))
				req.respondWithError(2, "No request handler.");
			else
				handler.handleRequest(req);
		}
	}
}
