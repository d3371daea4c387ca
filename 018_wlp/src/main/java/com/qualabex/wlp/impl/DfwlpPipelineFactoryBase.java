/*
 * Builds each channel's Netty pipeline. Each call creates a new decoder starting in the Start
 * state, while the execution handler, request handler and encoder are shared instances created
 * once per factory. Inbound data flows through the decoder and the execution handler to the
 * request handler; outbound packets pass through the encoder.
 */
package com.qualabex.wlp.impl;

import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.logging.InternalLogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DfwlpPipelineFactoryBase implements ChannelPipelineFactory {

	private static final Logger mLogger = LoggerFactory.getLogger("DF.WireLevelProtocol.Java.Pipeline.Base");

	private final ChannelHandler mAppLogic;
	private final ChannelHandler mEncoder;
	private ExecutionHandler mExecutionHandler = null;
	private WLPImpl mWLP = null;
	
	public DfwlpPipelineFactoryBase(WLPImpl a_wlp, ExecutionHandler a_executionHandler) {
		mWLP = a_wlp;
		mExecutionHandler = a_executionHandler;
		mAppLogic = new DfwlpRequestHandler(mWLP);
		mEncoder  = new DfwlpEncoder(mWLP);
	}

	@Override
	public ChannelPipeline getPipeline() {
		ChannelPipeline pipeline = Channels.pipeline();
		
		// The logging handler is added only when debug is on, and it logs hex dumps only when
		// trace is also enabled.
		if (mLogger.isDebugEnabled()) {
			pipeline.addLast("logging", new LoggingHandler(mLogger.getName(), InternalLogLevel.DEBUG, mLogger.isTraceEnabled()));
		}

		pipeline.addLast("decoder", new DfwlpDecoder(DfwlpDecoderState.Start, mWLP));
		// Placed ahead of the application logic so request handling runs on the execution
		// handler's threads instead of the I/O thread.
		pipeline.addLast("executionHandler", mExecutionHandler);
		pipeline.addLast("applogic", mAppLogic);
		pipeline.addLast("encoder", mEncoder);
		
		return pipeline;
	}
}
