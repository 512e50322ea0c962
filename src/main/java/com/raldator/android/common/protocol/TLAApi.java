/*
 * Open-graph info request that swaps in the Android-side parser.
 */
package com.raldator.android.common.protocol;

import com.raldator.common.protocol.ProtocolContext;
import com.raldator.common.protocol.TLApiRequestGetOpenGraphInfo;
import com.raldator.common.protocol.TLApiTarget;
import com.raldator.common.protocol.TLParserOpengraph;

public class TLAApi extends TLApiRequestGetOpenGraphInfo
{
    public TLAApi(ProtocolContext context, TLApiTarget target)
    {
        super(context, target);
    }

    @Override
    protected TLParserOpengraph createParser(String uuidLocal)
    {
        return new TLAParserOpengraph(uuidLocal, false);
    }
}
