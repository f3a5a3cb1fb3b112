CREATE TABLE IF NOT EXISTS activity_log (
    id          bigserial PRIMARY KEY,
    occurred_at timestamptz NOT NULL DEFAULT now(),
    category    text NOT NULL,
    event       text NOT NULL,
    status      text,
    entity_type text,
    entity_id   bigint,
    source      text,
    message     text,
    detail      jsonb,
    duration_ms integer,
    error       text
);
CREATE INDEX IF NOT EXISTS activity_log_occurred_at ON activity_log (occurred_at);

CREATE TABLE IF NOT EXISTS trades (
    id                bigserial PRIMARY KEY,
    signal_id         bigint,
    order_id          text,
    kind              text,
    side              text NOT NULL,
    quantity_usd      numeric,
    leverage          integer,
    margin_sats       bigint,
    entry_price       numeric,
    stop_loss         numeric,
    take_profit       numeric,
    liquidation_price numeric,
    opening_fee_sats  bigint,
    closing_fee_sats  bigint,
    exit_price        numeric,
    pnl_sats          bigint,
    close_reason      text,
    status            text NOT NULL,
    opened_at         timestamptz NOT NULL DEFAULT now(),
    closed_at         timestamptz
);

CREATE TABLE IF NOT EXISTS agent_decisions (
    id                bigserial PRIMARY KEY,
    decided_at        timestamptz NOT NULL DEFAULT now(),
    agent_label       text NOT NULL,
    model             text,
    playbook_version  text,
    mode              text,
    action            text,
    size_usd          integer,
    stop_price        numeric,
    take_profit_price numeric,
    confidence        numeric,
    rationale         text,
    evidence          jsonb,
    btc_price         numeric,
    paper_position_id bigint,
    trade_id          bigint
);

CREATE TABLE IF NOT EXISTS agent_paper_positions (
    id                bigserial PRIMARY KEY,
    agent_label       text NOT NULL,
    side              text NOT NULL,
    size_usd          integer,
    leverage          integer,
    entry_price       numeric,
    stop_price        numeric,
    take_profit_price numeric,
    entry_decision_id bigint,
    status            text NOT NULL,
    exit_price        numeric,
    pnl_sats          bigint,
    exit_reason       text,
    sim_fees_sats     bigint,
    opened_at         timestamptz NOT NULL DEFAULT now(),
    closed_at         timestamptz
);

CREATE TABLE IF NOT EXISTS agent_paper_equity (
    id              bigserial PRIMARY KEY,
    recorded_at     timestamptz NOT NULL DEFAULT now(),
    agent_label     text NOT NULL,
    btc_price       numeric,
    realized_sats   bigint,
    unrealized_sats bigint,
    equity_sats     bigint
);

CREATE TABLE IF NOT EXISTS portfolio_snapshots (
    id                      bigserial PRIMARY KEY,
    snapshot_date           date NOT NULL UNIQUE,
    balance_sats            bigint,
    margin_used_sats        bigint,
    margin_available_sats   bigint,
    realised_pnl_day_sats   bigint,
    realised_pnl_week_sats  bigint,
    realised_pnl_month_sats bigint,
    realised_pnl_total_sats bigint,
    open_position_count     integer,
    unrealised_pnl_sats     bigint,
    portfolio_value_sats    bigint,
    btc_price_usd           numeric,
    trades_opened_today     integer,
    trades_closed_today     integer,
    stop_losses_hit_today   integer,
    take_profits_hit_today  integer,
    funding_paid_day_sats   bigint,
    funding_paid_month_sats bigint,
    computed_at             timestamptz NOT NULL DEFAULT now()
);

-- Written by other parts of the larger program (scores, signals, prices, indicators, articles).
CREATE TABLE IF NOT EXISTS composite_scores (
    id              bigserial PRIMARY KEY,
    computed_at     timestamptz NOT NULL DEFAULT now(),
    news_score      numeric,
    social_score    numeric,
    technical_score numeric,
    composite       numeric,
    window_hours    integer
);

CREATE TABLE IF NOT EXISTS trade_signals (
    id           bigserial PRIMARY KEY,
    generated_at timestamptz NOT NULL DEFAULT now(),
    signal       text,
    confidence   numeric
);

CREATE TABLE IF NOT EXISTS btc_price_snapshots (
    id          bigserial PRIMARY KEY,
    recorded_at timestamptz NOT NULL DEFAULT now(),
    price_usd   numeric NOT NULL
);

CREATE TABLE IF NOT EXISTS btc_daily_prices (
    date      date PRIMARY KEY,
    close_usd numeric NOT NULL
);

CREATE TABLE IF NOT EXISTS btc_funding_rates (
    id          bigserial PRIMARY KEY,
    recorded_at timestamptz NOT NULL DEFAULT now(),
    rate        numeric,
    signal      text
);

CREATE TABLE IF NOT EXISTS btc_technical_sentiment (
    date            date PRIMARY KEY,
    ma_7d           numeric,
    ma_30d          numeric,
    momentum_score  numeric,
    roc_7d          numeric,
    roc_30d         numeric,
    volatility_14d  numeric,
    rsi_14d         numeric,
    rsi_weekly      numeric,
    rsi_monthly     numeric,
    rsi_divergence  text,
    drawdown_ath    numeric,
    technical_score numeric,
    macd_line       numeric,
    macd_signal     numeric,
    macd_histogram  numeric,
    macd_state      text,
    macd_cross      text,
    macd_zero       text,
    macd_divergence text,
    adx             numeric,
    plus_di         numeric,
    minus_di        numeric,
    adx_regime      text
);

CREATE TABLE IF NOT EXISTS btc_intraday_adx (
    id       bigserial PRIMARY KEY,
    bar_time timestamptz NOT NULL,
    regime   text
);

CREATE TABLE IF NOT EXISTS btc_mempool_snapshots (
    id               bigserial PRIMARY KEY,
    recorded_at      timestamptz NOT NULL DEFAULT now(),
    size_vmb         numeric,
    fee_next_block   integer,
    fee_30min        integer,
    fee_1hour        integer,
    fee_economy      integer,
    congestion_state text,
    context_label    text
);

CREATE TABLE IF NOT EXISTS articles (
    id           bigserial PRIMARY KEY,
    title        text,
    source       text,
    published_at timestamptz,
    scraped_at   timestamptz NOT NULL DEFAULT now()
);

CREATE TABLE IF NOT EXISTS sentiment_scores (
    id         bigserial PRIMARY KEY,
    article_id bigint NOT NULL REFERENCES articles (id),
    sentiment  text,
    score      numeric,
    relevance  text,
    reasoning  text,
    scored_at  timestamptz NOT NULL DEFAULT now()
);
